/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/** The autolinked packages come from the JavaScript project's node modules, which are not here: none. */
public class PackageList {
    public PackageList(ReactNativeHost host) {
    }

    public List<ReactPackage> getPackages() { return new ArrayList<>(); }
}
