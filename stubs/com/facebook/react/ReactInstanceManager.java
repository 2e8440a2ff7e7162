/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Creates every package's native modules in one React context. */
public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.nativeModules.put(module.getName(), module);
            }
        }
    }

    public ReactApplicationContext getCurrentReactContext() { return reactContext; }

    public void onHostResume(Activity activity) { reactContext.onHostResume(activity); }

    public void onHostPause() { reactContext.onHostPause(); }
}
