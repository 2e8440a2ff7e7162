/*
 * Exposes the door SDK to React Native JavaScript under the name RNSaltoModule. getPublicKey
 * answers through a Promise. openDoor reports failures as "SaltoKSEvents" device events with a
 * code and an optional message, and passes a ComponentVersionWriter built from this module as its
 * callback. Both methods share one IClaySDK in clayInstance: getPublicKey replaces it on every
 * call, while openDoor creates it only if none exists yet.
 */
package com.mellarel.app.pulse.SaltoKS;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.elririx.claysdk.api.ClaySDK;
import com.elririx.claysdk.api.IClaySDK;
import com.elririx.claysdk.api.error.ClayException;

import salto.ComponentVersionWriter;
import salto.ParcelCreator;

import org.jetbrains.annotations.NotNull;

public class RNSaltoModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext context;
    /**
     * Once this is set, openDoor ignores its installationId and apiPublicKey arguments until
     * getPublicKey creates a new instance.
     */
    private IClaySDK clayInstance;

    public RNSaltoModule(ReactApplicationContext rContext) {
        super(rContext);
        this.context = rContext;
    }

    private void emitEvent(WritableMap params) {
        // All events use the single name "SaltoKSEvents", so JavaScript tells them apart by their
        // "code" entry.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("SaltoKSEvents", params);
    }

    public final void sendEvent(ParcelCreator code, String message) {
        WritableMap params = Arguments.createMap();
        params.putString("code", code.toString());
        params.putString("message", message);
        emitEvent(params);
    }

    public final void sendEvent(ParcelCreator code) {
        WritableMap params = Arguments.createMap();
        params.putString("code", code.toString());
        emitEvent(params);
    }

    @ReactMethod
    public void getPublicKey(String installationId, String apiPublicKey, Promise promise) {
        // Only null is rejected here; empty strings go on to ClaySDK.init.
        if (installationId == null) {
            promise.reject("RNSaltoGenericError", "Empty installation ID");
            return;
        }

        if (apiPublicKey == null) {
            promise.reject("RNSaltoGenericError", "Empty public API key");
            return;
        }

        try {
            clayInstance = ClaySDK.init(context, apiPublicKey, installationId);
            promise.resolve((clayInstance.getPublicKey()));
        } catch (ClayException e) {
            promise.reject("RNSaltoClayError", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void openDoor(String installationId, String apiPublicKey, String mobileKey) {
        // Argument errors are sent as events rather than thrown, because this method has no
        // Promise to reject.
        if (installationId == null) {
            sendEvent(ParcelCreator.ERROR, "Empty installation ID");
            return;
        }

        if (apiPublicKey == null) {
            sendEvent(ParcelCreator.ERROR, "Empty public API key");
            return;
        }

        if (mobileKey == null) {
            sendEvent(ParcelCreator.ERROR, "Empty mobile key");
            return;
        }

        try {
            if (clayInstance == null) {
                clayInstance = ClaySDK.init(context, apiPublicKey, installationId);
            }
            // Always opens by BLE, never NFC.
            clayInstance.openDoor(mobileKey, new ComponentVersionWriter(this), ClaySDK.OPENING_METHOD.BLE);
        } catch (ClayException e) {
            sendEvent(ParcelCreator.ERROR, e.toString());
        }
    }

    @NotNull
    @Override
    public String getName() {
        return "RNSaltoModule";
    }
}
