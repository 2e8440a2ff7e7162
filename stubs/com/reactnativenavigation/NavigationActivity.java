/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation;

import android.app.Activity;

import com.facebook.react.ReactInstanceManager;

/** Tells the React instance which activity is in front, as the host does. */
public class NavigationActivity extends Activity {
    private ReactInstanceManager instanceManager() {
        return ((NavigationApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        instanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        instanceManager().onHostPause();
    }
}
