/*
 * Gives JavaScript a root check, backed by the RootBeer library, and a way to close the app. The
 * context sits in a static field set by the constructor. The static methods therefore need a
 * module to have been built first, and they use the context of the module built last.
 */
package com.mellarel.app.pulse.SecurityModule;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.scottyab.rootbeer.RootBeer;

import java.util.Objects;

public class SecurityModule extends ReactContextBaseJavaModule {

    private static ReactApplicationContext reactContext;

    public SecurityModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public static void closeApp() {
        Activity currentActivity = reactContext.getCurrentActivity();
        // requireNonNull throws when there is no current activity, and then the process is not
        // exited.
        Objects.requireNonNull(currentActivity).finishAndRemoveTask();
        // After the task is finished and removed, exit(0) also ends the whole process.
        System.exit(0);
    }

    @ReactMethod
    public static void isRooted(Promise promise) {
        promise.resolve(isRooted(reactContext));
    }

    private static boolean isRooted(Context context) {
        RootBeer rootBeer = new RootBeer(context);
        return rootBeer.isRooted();
    }

    @NonNull
    @Override
    public String getName() {
        return "SecurityModule";
    }

}
