/*
 * Bridges the Play in-app update API to JavaScript as "InAppUpdate" and uses only the immediate
 * update type. JavaScript first calls checkUpdateIsAvailable. It resolves true and stores the
 * update info when an immediate update is available. A later startUpdate launches the flow with
 * that stored info, and does nothing if no check has succeeded. Separately, each host resume asks
 * the manager for update info and restarts the flow if an update that was already started is still
 * in progress, so an interrupted immediate update carries on when the user returns.
 */
package com.mellarel.app.pulse;

import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;

public class InAppUpdateModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Static, so all instances share it and the newest instance's constructor overwrites it.
     */
    private static ReactApplicationContext reactContext;
    private AppUpdateManager appUpdateManager;
    private AppUpdateInfo updateInfo;
    /**
     * Request code sent with the update flow. This module does not read the activity result back.
     */
    private static final int MY_REQUEST_CODE = 0;

    public InAppUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        appUpdateManager = AppUpdateManagerFactory.create(this.reactContext);
    }

    @Override
    public void onHostResume() {
        if (appUpdateManager == null) return;

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // Only success is handled here, so a failed lookup on resume is ignored.
        appUpdateInfoTask.addOnSuccessListener(it -> startUpdateIfReady(it));

    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }

    @Override
    @NonNull
    public String getName() {
        return "InAppUpdate";
    }

    @ReactMethod
    private void startUpdate() {
        if(updateInfo == null) return;
        startUpdateFlow(updateInfo);
    }

    @ReactMethod
    private void checkUpdateIsAvailable(Promise promise) {
        Task<AppUpdateInfo> appUpdateInfoTask = AppUpdateManagerFactory.create(reactContext).getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(it -> storeUpdateAvailability(promise, it));
        appUpdateInfoTask.addOnFailureListener(it -> resolveUpdateCheckFailure(promise, it));
    }

    private static void resolveUpdateCheckFailure(Promise promise, Exception it) {
        // A failed lookup resolves false instead of rejecting, so JavaScript sees "no update" and
        // the exception is dropped.
        promise.resolve(false);
    }

    private void storeUpdateAvailability(Promise promise, AppUpdateInfo appUpdateInfo) {

        // Both conditions are required. An update that is available but not allowed as immediate
        // resolves false and stores no info.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            // Stored for startUpdate. A later false result leaves this value in place.
            updateInfo = appUpdateInfo;
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    private void startUpdateIfReady(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdateFlow(appUpdateInfo);
        }
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        // Request the update.
        try {
            // The flow needs an activity, so with none the request is skipped.
            if (getCurrentActivity() == null) return;
            appUpdateManager.startUpdateFlowForResult(
                    // Pass the info that is returned by 'getAppUpdateInfo()'.
                    appUpdateInfo,
                    // Or 'AppUpdateType.FLEXIBLE' for flexible updates.
                    AppUpdateType.IMMEDIATE,
                    // The current activity making the update request.
                    getCurrentActivity(),
                    // Include a request code to later monitor this update request.
                    MY_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            // A send failure is only logged, and JavaScript is not told.
            e.printStackTrace();
        }
    }
}
