/*
 * Native module exposed to JavaScript as "NativeUtilsManager". Its one call sets the launcher icon
 * badge count through ShortcutBadger, using the React application context kept at construction. It
 * implements the activity event callbacks, but both are empty.
 */
package com.mellarel.app.pulse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.onesignal.shortcutbadger.ShortcutBadger;

public class NativeUtilsModule extends ReactContextBaseJavaModule implements ActivityEventListener {


    public final int VIDEO_CODE = 1;
    private Context context;

    public NativeUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void changeBageCounter(int count) {
        if(context == null) return;
        // The count from JavaScript is passed to ShortcutBadger unchanged, with no range check.
        ShortcutBadger.applyCount(context, count);
    }

    @Override
    public String getName() {
        return "NativeUtilsManager";
    }

    @Override
    public void onActivityResult(Activity activity, int i, int i1, Intent intent) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
