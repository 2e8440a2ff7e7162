/* Stand-in for the Carrier MCFramework SDK (outside SDK, not served by any Maven registry): only the members the app calls. */
package com.carrier.mcframework;

import android.content.Context;

import com.carrier.mcframework.triggers.MCRSSIThresholdTrigger;
import com.carrier.mcframework.triggers.MCTrigger;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The framework, talking to the stand-in locks. Every call answers at once, on the caller's
 * thread, through the callbacks it is given or those registered by initializeFramework.
 */
public final class MCFramework {
    public static final Companion Companion = new Companion();

    private static Context applicationContext = null;
    private static MCFramework shared = null;

    public final StandInLock lock = new StandInLock();
    private final Function1<? super MCFrameworkError, Unit> updateCallback;
    private final Function1<? super ArrayList<MCDevice>, Unit> deviceCallback;
    private final Function1<? super MCTrigger, Unit> triggerCallback;
    private final Function2<? super MCDevice, ? super MCFrameworkError, Unit> unlockCallback;
    private boolean authorized = false;
    private boolean updated = false;

    private MCFramework(Function1<? super MCFrameworkError, Unit> updateCallback,
                        Function1<? super ArrayList<MCDevice>, Unit> deviceCallback,
                        Function1<? super MCTrigger, Unit> triggerCallback,
                        Function2<? super MCDevice, ? super MCFrameworkError, Unit> unlockCallback) {
        this.updateCallback = updateCallback;
        this.deviceCallback = deviceCallback;
        this.triggerCallback = triggerCallback;
        this.unlockCallback = unlockCallback;
    }

    public static final class Companion {
        public void setApplicationContext(Context context) {
            applicationContext = context;
        }

        public String trFrameworkVersionString() {
            // Same value as com.brivono.fs.trframework.TRFramework.VERSION_STRING.
            return "4.0.3.341";
        }

        public String frameworkVersionString() {
            return "stand-in";
        }

        /** Null until initializeFramework succeeds, and again after uninstallFramework. */
        public MCFramework sharedFramework() {
            return shared;
        }

        /**
         * Returns null on success. The error callback is taken for the signature only: the stand-in
         * lock reports no errors outside a call's own callback.
         */
        public MCFrameworkError initializeFramework(Function1<? super MCFrameworkError, Unit> updateCallback,
                                                    Function1<? super ArrayList<MCDevice>, Unit> deviceCallback,
                                                    Function1<? super MCTrigger, Unit> triggerCallback,
                                                    Function2<? super MCDevice, ? super MCFrameworkError, Unit> unlockCallback,
                                                    Function1<? super MCFrameworkError, Unit> errorCallback) {
            if (applicationContext == null)
                return new MCFrameworkError(MCFrameworkError.Type.NOT_INITIALIZED, "setApplicationContext was not called");
            shared = new MCFramework(updateCallback, deviceCallback, triggerCallback, unlockCallback);
            return null;
        }

        public MCFrameworkError uninstallFramework() {
            if (shared == null)
                return new MCFrameworkError(MCFrameworkError.Type.NOT_INITIALIZED, "framework is not initialized");
            shared = null;
            return null;
        }
    }

    public boolean initializationCompleted() {
        return true;
    }

    public boolean needsAuthorization() {
        return !authorized;
    }

    /** True once an update has run since the last authorization. */
    public boolean isUpdated() {
        return updated;
    }

    public void authorize(String serviceCode, Function1<? super MCFrameworkError, Unit> callback) {
        if (!lock.acceptsServiceCode(serviceCode)) {
            callback.invoke(new MCFrameworkError(MCFrameworkError.Type.INVALID_SERVICE_CODE, "service code rejected"));
            return;
        }
        authorized = true;
        updated = false;
        callback.invoke(null);
    }

    public void deauthorize(Function1<? super MCFrameworkError, Unit> callback) {
        authorized = false;
        updated = false;
        callback.invoke(null);
    }

    /** Fetches the lock data; the result goes to the update callback. */
    public void update() {
        if (!authorized) {
            updateCallback.invoke(new MCFrameworkError(MCFrameworkError.Type.NOT_AUTHORIZED, "not authorized"));
            return;
        }
        updated = true;
        updateCallback.invoke(null);
    }

    /**
     * The callback gets whether scanning started and the error if not. Found devices then go to the
     * device callback, and each RSSI threshold trigger the lock's signal reaches to the trigger
     * callback.
     */
    public void scanWithTriggers(ArrayList<MCTrigger> triggers, Function2<? super Boolean, ? super MCFrameworkError, Unit> callback) {
        if (!authorized) {
            callback.invoke(false, new MCFrameworkError(MCFrameworkError.Type.NOT_AUTHORIZED, "not authorized"));
            return;
        }
        callback.invoke(true, null);
        ArrayList<MCDevice> found = lock.scan();
        deviceCallback.invoke(found);
        for (MCTrigger trigger : triggers) {
            if (trigger instanceof MCRSSIThresholdTrigger
                    && lock.device.getLastRSSIValue() >= ((MCRSSIThresholdTrigger) trigger).strength)
                triggerCallback.invoke(trigger);
        }
    }

    public void stopScanningForDevices(Function2<? super Boolean, ? super MCFrameworkError, Unit> callback) {
        callback.invoke(false, null);
    }

    /** Throws for a null device; otherwise the result goes to the unlock callback. */
    public void openDevice(MCDevice device) {
        if (device == null)
            throw new IllegalArgumentException("device is null");
        if (!authorized)
            unlockCallback.invoke(device, new MCFrameworkError(MCFrameworkError.Type.NOT_AUTHORIZED, "not authorized"));
        else if (!lock.unlock(device.getSerialNumber()))
            unlockCallback.invoke(device, new MCFrameworkError(MCFrameworkError.Type.DEVICE_NOT_FOUND, "no lock with serial " + device.getSerialNumber()));
        else
            unlockCallback.invoke(device, null);
    }

    /** The stand-in lock opens at once, so there is never an opening left to cancel. */
    public void cancelOpenDevice(MCDevice device) {
        if (device == null)
            throw new IllegalArgumentException("device is null");
    }
}
