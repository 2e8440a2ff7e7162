/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class NavigationApplication extends Application {
    public abstract ReactNativeHost getReactNativeHost();
}
