/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation.react;

/** Told how a navigation command ended. */
public interface CommandListener {
    void onSuccess(String childId);

    void onError(String message);
}
