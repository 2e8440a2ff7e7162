/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.soloader;

import android.content.Context;

/** The React Native native libraries are not here, so nothing is loaded. */
public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }

    public static boolean loadLibrary(String name) { return false; }
}
