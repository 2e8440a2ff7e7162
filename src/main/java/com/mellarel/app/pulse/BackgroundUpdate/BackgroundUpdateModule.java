/*
 * Exposes two calls to JavaScript under the name "BackgroundUpdate": setBackground shows a
 * non-cancelable dialog with a title, and clearBackground hides it. Both calls run their work on
 * the current activity's UI thread. The dialog is held in one static field shared by every module
 * instance, so the two calls always act on the same dialog.
 */
package com.mellarel.app.pulse.BackgroundUpdate;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mellarel.app.pulse.R;

public class BackgroundUpdateModule extends ReactContextBaseJavaModule {
    public BackgroundUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BackgroundUpdate";
    }

    /**
     * Only the most recent dialog is tracked, because each show replaces this reference.
     * clearBackground therefore dismisses only the last dialog shown.
     */
    private static Dialog dialog;

    private static void showBackgroundDialog(Activity activity, String title) {
        if(activity.isFinishing()) return;
        dialog= new Dialog(activity, R.style.background_update);
        dialog.setContentView(R.layout.background_update);
        TextView text = dialog.findViewById(R.id.title);
        text.setText(title);
        dialog.setCancelable(false);
        if(!dialog.isShowing()) dialog.show();
    }

    private static void dismissBackground(Activity activity) {
        if(dialog != null && dialog.isShowing()) {
            // The reference is cleared even when the activity is finishing or destroyed and
            // dismiss is skipped, so the next call starts fresh.
            if(!activity.isFinishing() && !activity.isDestroyed()) dialog.dismiss();
            dialog =null;
        }
    }

    @ReactMethod
    public void clearBackground() {
        Activity activity = getCurrentActivity();
        // With no current activity the call is dropped silently.
        if (activity == null) return;
        activity.runOnUiThread(() -> dismissBackground(activity));
    }

    @ReactMethod
    public void setBackground(String title) {
        Activity activity = getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> showBackgroundDialog(activity, title));
    }

}
