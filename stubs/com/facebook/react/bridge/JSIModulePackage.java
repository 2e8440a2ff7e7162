/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.react.bridge;

public interface JSIModulePackage {
}
