/*
 * Application entry point that builds the app's React Native host when the application object is
 * constructed. onCreate initializes SoLoader, then asks the host for its instance manager, so the
 * React instance is set up when the process starts.
 */
package com.mellarel.app.pulse;

import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.mellarel.app.pulse.newarchitecture.MainApplicationReactNativeHost;
import com.reactnativenavigation.NavigationApplication;

public class MainApplication extends NavigationApplication {

    public final AppReactNativeHost reactNativeHost = new AppReactNativeHost(this, this);
    private final ReactNativeHost mReactNativeHost = new MainApplicationReactNativeHost(this);

    @Override
    public void onCreate() {

        super.onCreate();
        SoLoader.init(this, /* native exopackage */ false);

        getReactNativeHost().getReactInstanceManager();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        // Returns the AppReactNativeHost, so its package list and bundle settings are the ones
        // React Native uses.
        return this.reactNativeHost;
    }
}
