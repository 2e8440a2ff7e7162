/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map handed to JavaScript; its values are kept in a plain Java map. */
public class WritableMap {
    public final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public void putDouble(String key, double value) { values.put(key, value); }

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public void putMap(String key, WritableMap value) { values.put(key, value); }

    public void putArray(String key, WritableArray value) { values.put(key, value); }

    @Override
    public String toString() { return values.toString(); }
}
