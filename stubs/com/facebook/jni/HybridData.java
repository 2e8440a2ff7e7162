/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.jni;

/** Holds a native peer; there is no native code here. */
public class HybridData {
}
