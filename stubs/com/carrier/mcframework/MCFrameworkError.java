/* Stand-in for the Carrier MCFramework SDK (outside SDK, not served by any Maven registry): only the members the app calls. */
package com.carrier.mcframework;

/** An error reported by the framework: a type and a readable message. */
public class MCFrameworkError {

    public enum Type {
        NOT_INITIALIZED,
        NOT_AUTHORIZED,
        INVALID_SERVICE_CODE,
        DEVICE_NOT_FOUND
    }

    private final Type type;
    private final String message;

    public MCFrameworkError(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    public Type getType() { return type; }

    @Override
    public String toString() { return type + ": " + message; }
}
