/* Stand-in for the JustinMobile lock SDK (outside code, not served): the library's exception, carrying an int error code. */
package com.oblevex.justinmobile.sdk.exceptions;

public class JustinException extends Exception {
    private final int errorCode;

    public JustinException(final int errorCode) {
        super("Justin error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
