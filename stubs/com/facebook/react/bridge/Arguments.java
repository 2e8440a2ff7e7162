/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() { return new WritableMap(); }

    public static WritableArray createArray() { return new WritableArray(); }
}
