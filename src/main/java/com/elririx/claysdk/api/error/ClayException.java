package com.elririx.claysdk.api.error;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Failure of a Clay SDK call. It carries an int error code: the value of a ClayErrorCode, or the
 * code of the lock library's exception it wraps.
 */
public class ClayException extends Exception {

    /** The error code; setErrorCode may change it after construction. */
    private int errorCode;

    public ClayException(final ClayErrorCode code) {
        super(code.name());
        this.errorCode = code.getValue();
    }

    /**
     * Wraps an exception of the lock library, keeping its error code and message.
     */
    public ClayException(final JustinException cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // The code is part of the text sent to JavaScript, so it is included here.
        return "ClayException(" + errorCode + "): " + getMessage();
    }
}
