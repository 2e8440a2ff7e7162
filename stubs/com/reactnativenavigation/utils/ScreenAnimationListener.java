/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation.utils;

/** Told when a screen animation starts, ends or is cancelled; each step does nothing unless overridden. */
public class ScreenAnimationListener {
    public void onStart() {
    }

    public void onEnd() {
    }

    public void onCancel() {
    }
}
