/* Stand-in for the JustinMobile lock SDK (outside code, not served): the mobile key, built from its hex text; valid when non-empty even-length hex. */
package com.oblevex.justinmobile.sdk.model;

public class MobileKey {
    private final String hex;

    public MobileKey(final String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("null key");
        }
        this.hex = hex;
    }

    /** A key is valid when it is a non-empty, even-length hex string. */
    public boolean isValid() {
        return !hex.isEmpty() && hex.length() % 2 == 0 && hex.matches("[0-9A-Fa-f]+");
    }

    public String getHex() {
        return hex;
    }
}
