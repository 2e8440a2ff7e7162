/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array handed to JavaScript; its values are kept in a plain Java list. */
public class WritableArray {
    public final List<Object> values = new ArrayList<>();

    public void pushMap(WritableMap map) { values.add(map); }

    @Override
    public String toString() { return values.toString(); }
}
