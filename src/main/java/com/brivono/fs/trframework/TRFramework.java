/*
 * Provides the app-facing entry point of a framework that opens, configures and updates access
 * devices over Bluetooth LE and syncs them with a server. Static init methods derive a key from
 * the caller's password, a per-installation GUID kept in SharedPreferences and the Android id,
 * then pass the context to FrameworkLoader. Device operations build an OperationConfig from the
 * framework's broker settings, attach the request and device, often stop the shared scan session
 * first, and dispatch through TRBroker with a pair of callbacks. Results reach the app through the
 * delegate interfaces, many of which have static helpers that post the call to the main thread
 * through ResponseParser.runOnMain. Instance state shared across calls includes the scan session,
 * the BLE server, the active cached session with its tethered-open task, and the authorizing flag,
 * which is read under the instance lock.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import broker.BrokerCallbackHolder;
import bytes.TRByteUtils;
import delegates.DelegateRunnable;
import dispatch.ResponseParser;
import progress.ProgressRunnable;
import security.CryptoUtils;
import security.FrameworkLoader;
import text.StringBuilderUtils;

public final class TRFramework {

    public static final String AUTO_SYNC_EXTRA_ERROR = "AutoSyncError";
    public static final String AUTO_SYNC_EXTRA_TRIGGERED_FROM = "AutoSyncTriggeredFrom";
    public static final String AUTO_SYNC_NOTIFICATION = "trframework.AutoSyncStatus";
    /**
     * Lower and upper MTU bounds in bytes; 23 is the smallest ATT MTU that the Bluetooth LE
     * specification allows.
     */
    public static final int BLE_MTU_SIZE_MAX = 241;
    public static final int BLE_MTU_SIZE_MIN = 23;
    @NonNull
    public static final String BUILD_BRANCH = "master";
    @NonNull
    public static final String BUILD_COMMIT_HASH = "53911213da7fc3f899b2f37d0fa76ca848f55a3f";
    @NonNull
    public static final String BUILD_DATE = "2021-07-29 09:03:48 -0700";
    public static final int DEFAULT_CREDENTIAL_SYNC_FREQUENCY = 1440;
    public static final int DEFAULT_NO_DEVICE_ON_SCAN_SYNC_DELAY = 10;
    @NonNull
    public static final String VERSION_STRING;

    /**
     * Android context used for feature checks, the Bluetooth adapter state and each new
     * OperationConfig.
     */
    public Context context;
    /**
     * The sync request currently running, or null; resetSharedFramework refuses to reset while it
     * is set.
     */
    public TRSyncRequest syncRequest;
    /**
     * Scan session that device operations stop before they talk to a device; onPrimaryOpenComplete
     * resumes it.
     */
    public BaseScanSession session;
    /**
     * Holds the LE advertiser, its callback, the GATT server and the per-characteristic handler
     * map used by the tethered open path in primaryOpen.
     */
    public BleServerState bleServer;
    /**
     * Receiver whose listeners list receives Bluetooth state changes; its own monitor guards that
     * list.
     */
    public BroadcastReceiverCompatShim stateReceiver;
    public FlashTimerManager timerManager;
    public TRLocationProvider locationProvider;
    public TRSyncGeoLocationProvider syncGeoLocationProvider;
    /**
     * True while an authorization runs; read under this instance's lock by setAuthorizationCode
     * and resetSharedFramework.
     */
    public boolean authorizing;
    /**
     * Cached session that primaryOpen last chose for a tethered open; cancelRequest matches its id
     * against a device connection's sequence.
     */
    public CachedSession activeSession;
    /**
     * Task for the tethered open now in progress; broadcastTetheringState hands it a result code.
     */
    public TetheredOpenTask openRunnable;
    /**
     * The single listener this instance has registered, so the next
     * registerForBluetoothStateChanges call can remove it first.
     */
    public BluetoothStateListener stateListener;

    static {
        // Assigned in the static initializer, so it is not a compile-time constant and callers
        // read it at run time instead of having the literal inlined.
        VERSION_STRING = "4.0.3.341";
    }

    // <editor-fold desc="Public Delegates (Provides Interface for Developers)">

    /**
     * This is the callback handler for framework apis that return a Long value as well as a TRError value.
     */
    public interface TRLongDelegate {
        void onComplete(Long longValue, TRError err);
    }

    /**
     * This is the callback handler for framework apis that return a TRDevice object
     */
    public interface TRDeviceDelegate {
        void onComplete(TRDevice device);
    }

    /**
     * This is the callback handler for framework apis that return a boolean action status
     * value as well as a TRError value
     */
    public interface TRDeviceActionDelegate {
        void onComplete(TRDevice device, boolean success, TRError err);
    }

    public interface TRErrorDelegate {

        /**
         * Calls the delegate on the caller's thread; any exception the delegate throws is caught
         * here and never reaches the caller.
         */
        static void safeInvoke(@NonNull TRErrorDelegate delegate, @Nullable TRError error) {
            try {
                delegate.onComplete(error);
            } catch (Exception e) {
                int level = CallbackLog.level;
                synchronized (CallbackLog.class) {
                }
            }
        }

        /**
         * Hands the call to the main thread instead of running it inline; an exception raised
         * while posting is caught rather than propagated.
         */
        static void safeInvokeOnMainThread(@NonNull TRErrorDelegate delegate, @Nullable TRError error) {
            try {
                ResponseParser.runOnMain(new ErrorDelegateRunnable(delegate, error, 1));
            } catch (Exception e) {
                int level = CallbackLog.level;
                synchronized (CallbackLog.class) {
                }
            }
        }

        /**
         * A null error means the operation finished without failure, as flashNextImage reports
         * once no images remain.
         */
        void onComplete(TRError err);
    }

    public interface TRDeviceListDelegate {
        void onComplete(ArrayList<TRDevice> dev, TRError err);
    }

    public interface TRDeviceNameListDelegate {
        void onComplete(@NonNull ArrayList<TRDeviceName> devices);
    }

    public interface TROwnerListDelegate {
        void onComplete(ArrayList<TROwner> owners, TRError err);
    }

    public interface DKOwnerPermissionListDelegate {
        void onComplete(ArrayList<DKOwnerPermission> ownerPermission);
    }

    public interface TRFirmwareSetDelegate {
        void onComplete(@NonNull ArrayList<TRFirmwareSet> firmwareSets);
    }

    public interface TRPayloadCompletionDelegate {

        void onPayloadComplete(@NonNull TRPayloadRequest request,
                               @Nullable TRError error);

        /**
         * Unlike the TRErrorDelegate helpers there is no try/catch here, so an exception raised
         * while posting reaches the caller.
         */
        static void safeInvokeOnMainThread(@NonNull final TRPayloadCompletionDelegate delegate,
                                           @NonNull final TRPayloadRequest request,
                                           @Nullable final TRError error) {
            ResponseParser.runOnMain(new CallbackRunnable(delegate, request, error, 6));
        }

    }

    public interface TRFlashCompletionDelegate {
        void onFlashComplete(@NonNull TRDeviceFlashRequest request,
                             @Nullable TRError error);

        static void safeInvokeOnMainThread(@NonNull final TRFlashCompletionDelegate delegate,
                                           @NonNull final TRDeviceFlashRequest request,
                                           @Nullable final TRError error) {
            // Posts the completion to the main thread, so the caller never runs the delegate
            // inline even when already on the main thread.
            ResponseParser.runOnMain(new CallbackRunnable(delegate, request, error, 3));
        }
    }

    public interface TRFlashProgressDelegate {
        void onFlashProgress(@NonNull TRDeviceFlashRequest request);

        static void safeInvokeOnMainThread(@NonNull final TRFlashProgressDelegate delegate,
                                           @NonNull final TRDeviceFlashRequest request) {
            // Progress is delivered on the main thread with the same request object, so the
            // delegate reads its current state at the moment the posted runnable runs.
            ResponseParser.runOnMain(new DelegateMainThreadRunnable(delegate, request, 10));
        }
    }

    public interface TRInstallCompletionDelegate {
        void onInstallComplete(@NonNull TRDeviceInstallRequest request, @Nullable TRError error);

        static void safeInvokeOnMainThread(@NonNull final TRInstallCompletionDelegate delegate,
                                           @NonNull final TRDeviceInstallRequest request,
                                           @Nullable final TRError error) {
            ResponseParser.runOnMain(new CallbackRunnable(delegate, request, error, 4));
        }

        /**
         * Synchronous counterpart of safeInvokeOnMainThread: runs on the caller's thread and
         * swallows any exception from the delegate.
         */
        static void safeInvoke(@NonNull final TRInstallCompletionDelegate delegate,
                               @NonNull final TRDeviceInstallRequest request,
                               @Nullable final TRError error) {
            try {
                delegate.onInstallComplete(request, error);
            } catch (Exception e) {
                int level = CallbackLog.level;
                synchronized (CallbackLog.class) {
                }
            }
        }
    }

    public interface TRInstallProgressDelegate {
        void onInstallProgress(@NonNull TRDeviceInstallRequest request);

        static void safeInvokeOnMainThread(@NonNull final TRInstallProgressDelegate delegate,
                                           @NonNull final TRDeviceInstallRequest request) {
            ResponseParser.runOnMain(new DelegateMainThreadRunnable(delegate, request, 11));
        }
    }

    public interface TRMeteringDelegate {
        void onComplete(ArrayList<TRMetering> meterings, TRError error);

        static void safeInvokeOnMainThread(@NonNull final TRMeteringDelegate delegate, @NonNull final ArrayList<TRMetering> result, @Nullable final TRError error) {
            ResponseParser.runOnMain(new CallbackRunnable(delegate, result, error, 5));
        }
    }

    public interface BluetoothStateWatcher {
        /**
         * The state may be null, matching getBluetoothState, which can return no value.
         */
        void onBluetoothStateChanged(@Nullable Integer btState);
    }

    public interface TRPingDelegate {
        /**
         * elapsedTime is the number of milliseconds between the start of pingServer and the
         * report, taken from System.currentTimeMillis.
         */
        void onComplete(TRError err, JSONObject data, long elapsedTime);
    }

    public interface DKReadConfigDelegate {
        void onComplete(@NonNull DKReadConfigResponse response);

        static void safeInvokeOnMainThread(@NonNull final DKReadConfigDelegate delegate,
                                           @NonNull final DKReadConfigResponse response) {
            // Exceptions raised while posting are caught, so a read-config completion never throws
            // back into broker code.
            try {
                ResponseParser.runOnMain(new DelegateMainThreadRunnable(delegate, response, 7));
            } catch (Exception e) {
                int level = CallbackLog.level;
                synchronized (CallbackLog.class) {
                }
            }
        }
    }

    public interface DKWriteConfigDelegate {
        void onComplete(@NonNull DKWriteConfigResponse response);

        static void safeInvokeOnMainThread(@NonNull final DKWriteConfigDelegate delegate, @NonNull final DKWriteConfigResponse response) {
            try {
                ResponseParser.runOnMain(new DelegateMainThreadRunnable(delegate, response, 9));
            } catch (Exception e) {
                int level = CallbackLog.level;
                synchronized (CallbackLog.class) {
                }
            }
        }
    }

    public interface DKPrimaryOpenDelegate {
        void onComplete(@NonNull DKPrimaryOpenResponse response);
    }

    public interface DKSecondaryOpenDelegate {
        void onComplete(@NonNull DKSecondaryOpenResponse response);
    }

    public interface DKReadAuditLogCompleteDelegate {
        void onComplete(@NonNull DKReadAuditLogResponse response);

        static void safeInvokeOnMainThread(@NonNull final DKReadAuditLogCompleteDelegate delegate,
                                           @NonNull final DKReadAuditLogResponse response) {
            ResponseParser.runOnMain(new DelegateMainThreadRunnable(delegate, response, 6));
        }
    }

    public interface DKReadAuditLogProgressDelegate {
        void onTotalAuditLogReadChanged(int sessionTotal);

        static void safeInvokeOnMainThread(@NonNull final DKReadAuditLogProgressDelegate delegate, final int sessionTotal) {
            // The running total is handed over as an int, so each report carries the whole session
            // count rather than an increment.
            ResponseParser.runOnMain(new ProgressRunnable(delegate, sessionTotal, 2));
        }
    }

    public interface DKUpdateRtcCompleteDelegate {
        void onComplete(@NonNull DKRemoteUpdateRtcResponse response);

        static void safeInvokeOnMainThread(@NonNull final DKUpdateRtcCompleteDelegate delegate,
                                           @NonNull final DKRemoteUpdateRtcResponse response) {
            ResponseParser.runOnMain(new DelegateMainThreadRunnable(delegate, response, 8));
        }
    }

    public interface DKImportFirmwareDelegate {
        void onComplete(@Nullable TRFirmwareSet firmwareSet, @Nullable TRError error);

        /**
         * Either argument may be null; failures while posting are swallowed like the other guarded
         * helpers.
         */
        static void safeInvokeOnMainThread(@NonNull final DKImportFirmwareDelegate delegate, @Nullable final TRFirmwareSet firmwareSet, @Nullable final TRError error) {
            try {
                ResponseParser.runOnMain(new CallbackRunnable(delegate, firmwareSet, error, 2));
            } catch (Exception e) {
                int level = CallbackLog.level;
                synchronized (CallbackLog.class) {
                }
            }
        }
    }

    public interface TRReadBrokerConfigDelegate {
        void onComplete(@Nullable TRBrokerConfig config, @Nullable TRError error);
    }
    // </editor-fold>

    public static class InitOptions {
        /**
         * Boxed so each option can be left null when the caller has no preference.
         */
        public Boolean autosyncEnabled;
        public Boolean passiveScanningEnabled;
    }

    // <editor-fold desc="Notifications">
    public static class Notifications {
        public static final String NEED_FRAMEWORK_INSTANCE = "com.onity.directkey.framework.notification.NEED_FRAMEWORK_INSTANCE";
    }
    // </editor-fold>

    // <editor-fold desc="Framework Initialization">

    /**
     * Derives a key from the user password, the installation GUID and the Android id,
     * then initializes the framework.
     */
    public static TRError initializeInternal(Context context, String userPassword) {
        // The cipher key comes from a fixed GUID string; the per-installation GUID below supplies
        // the IV, and the password plus Android id supply the plaintext.
        byte[] key = CryptoUtils.guidToBytes("00000000-0000-0000-0000-000000000000");
        byte[] derivedKey = null;
        if (key != null) {
            String installationGuid;
            try {
                // The installation GUID lives in a private preferences file; it is created once
                // with UUID.randomUUID and reused on later calls, so the derived key stays stable
                // across launches on the same install.
                SharedPreferences prefs = context.getSharedPreferences("TRFrameworkInternalPrefs", 0);
                if (prefs.contains("TRFrameworkInstallationGuid")) {
                    installationGuid = prefs.getString("TRFrameworkInstallationGuid", null);
                } else {
                    installationGuid = null;
                }
                if (installationGuid == null) {
                    installationGuid = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("TRFrameworkInstallationGuid", installationGuid);
                    // commit writes synchronously, so the new GUID is stored before it is used to
                    // build the IV.
                    editor.commit();
                }
            } catch (Exception e) {
                // Any preferences failure leaves the GUID null; the derivation then depends on
                // guidToBytes(null), and a null IV falls through to initFailed.
                installationGuid = null;
            }
            byte[] iv = CryptoUtils.guidToBytes(installationGuid);
            if (iv != null) {
                // The seed is the password followed directly by the device's Settings.Secure
                // android_id, so the same password yields a different key on another device or
                // install.
                String seed = StringBuilderUtils.newBuilder(userPassword)
                        .append(Settings.Secure.getString(context.getContentResolver(), "android_id"))
                        .toString();
                byte[] seedBytes;
                if (seed != null) {
                    try {
                        seedBytes = seed.getBytes("UTF-8");
                    } catch (Exception e) {
                        seedBytes = null;
                    }
                } else {
                    seedBytes = null;
                }
                if (seedBytes != null) {
                    // Pads the seed bytes to whole multiples of the key length before encryption.
                    byte[] padded = TRByteUtils.padToBlockSize(seedBytes, key);
                    int length = key.length;
                    // Encrypts only when the padded seed is a whole number of blocks and the IV is
                    // as long as the key, as CBC needs. With a 16-byte key, a 32-byte padded seed
                    // passes (32 % 16 == 0) and a 30-byte one would not; a key/IV length mismatch
                    // also leaves derivedKey null.
                    if ((length <= 0 || padded.length <= 0 || padded.length % length == 0) && key.length == iv.length) {
                        byte[] encrypted = CryptoUtils.cipher(key, iv, padded, 1, "AES/CBC/ZeroBytePadding");
                        // In CBC each ciphertext block depends on every earlier plaintext block,
                        // so the final block reflects the whole seed. With a 16-byte key and 32
                        // bytes of ciphertext, bytes 16 to 31 are copied.
                        derivedKey = new byte[length];
                        // The derived key is the last cipher block
                        System.arraycopy(encrypted, encrypted.length - length, derivedKey, 0, length);
                    }
                }
            }
        }
        // derivedKey stays null when the key or IV conversion, the UTF-8 encoding or the length
        // check fails, and each of those cases ends here.
        if (derivedKey == null) {
            return TRError.initFailed();
        }
        Base64.encodeToString(derivedKey, 0);
        FrameworkLoader.initialize(context);
        return FrameworkLoader.initialize(context);
    }

    @Nullable
    public static synchronized TRError initFramework(@NonNull Context context, @Nullable String encryptionPassword) {
        return initFramework(context, encryptionPassword, null);
    }

    @Nullable
    public static synchronized TRError initFramework(@NonNull Context context, @Nullable String encryptionPassword,
                                                     @Nullable InitOptions options) {
        // Only null is rejected here; an empty password still goes on to key derivation.
        if (encryptionPassword == null) {
            return TRError.invalidParameter("userPassword", "User password must not be nil");
        }
        return initializeInternal(context, encryptionPassword);
    }

    @Nullable
    public static TRFramework sharedInstance() {
        return null;
    }

    @Nullable
    public static TRError resetSharedFramework(Context ctx) {
        // Checks run in a fixed order: authorization in progress, then an active sync, then any
        // connected device; the first that applies decides the returned error.
        TRFramework framework = sharedInstance();
        if (framework != null) {
            boolean authorizing;
            synchronized (framework) {
                // The flag is read under the framework's lock, the same monitor
                // setAuthorizationCode uses.
                authorizing = framework.authorizing;
            }
            if (authorizing) {
                return TRError.operationNotAllowed("resetSharedFramework", "Authorization in progress");
            }
            if (framework.getActiveSyncRequest() != null) {
                return new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            }
            ArrayList<TRDevice> devices = framework.getActiveDevices();
            if (devices != null && devices.size() > 0) {
                return new TRError(TRFrameworkError.TRFrameworkErrorDeviceActive);
            }
        }

        TRError error;
        try {
            StringBuilderUtils.dropTable(TRBaseRecord.class.newInstance());
            throw null;
        } catch (Exception e) {
            error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, null, null, e, null);
        }
        return error;
    }

    @Deprecated
    @Nullable
    public static TRError checkScanningLocationRequirements(@NonNull Context ctx) {
        // Kept for older callers; the check itself lives in TRError.checkScanningRequirements.
        return TRError.checkScanningRequirements(ctx);
    }
    // </editor-fold>

    // <editor-fold desc="Shared Logger Implementation">
    public static void logDebugFormat(Class source, String sessionId, String format, Object... args) {
        // Does nothing when there is no shared instance; otherwise formats with Locale.US so
        // numbers are written the same on every device, and logs with thread id 0 and no details.
        TRFramework framework = sharedInstance();
        if (framework != null) {
            String message = String.format(Locale.US, format, args);
            framework.logDebug(source.getName(), sessionId, 0L, message, null);
        }
    }

    public void logDebug(String category, String sessionId, long threadId, String message, String details) {
        // Shorter overloads forward with a duration of 0.
        logDebug(category, sessionId, threadId, 0L, message, details);
    }

    public void logError(String category, String sessionId, long threadId, String message, String details) {
        logError(category, sessionId, threadId, 0L, message, details);
    }

    public void logInfo(String category, String sessionId, long threadId, String message, String details) {
        logInfo(category, sessionId, threadId, 0L, message, details);
    }

    public void logWarn(String category, String sessionId, long threadId, String message, String details) {
        logWarn(category, sessionId, threadId, 0L, message, details);
    }

    public void logDebug(String category, String sessionId, long threadId, long duration, String message, String details) {
        throw null;
    }

    public void logError(String category, String sessionId, long threadId, long duration, String message, String details) {
        throw null;
    }

    public void logInfo(String category, String sessionId, long threadId, long duration, String message, String details) {
        throw null;
    }

    public void logWarn(String category, String sessionId, long threadId, long duration, String message, String details) {
        throw null;
    }

    public final boolean isDebugLoggingEnabled() {
        throw null;
    }

    public final void clearDebugLog() {
        throw null;
    }

    public final int countDebugLogs() {
        System.currentTimeMillis();
        throw null;
    }

    public final ArrayList<TRLogEntry> listDebugLogs(long start, long end) {
        new ArrayList<>();
        System.currentTimeMillis();
        throw null;
    }

    public void clearBeaconLog() {
        throw null;
    }

    public final int countBeaconLogs() {
        System.currentTimeMillis();
        throw null;
    }

    public final ArrayList<TRBeacon> listBeacons(long start, long end) {
        new ArrayList<>();
        System.currentTimeMillis();
        throw null;
    }
    // </editor-fold>

    // <editor-fold desc="Configuration">

    public void powerCycleBluetooth(@NonNull final DKBoolDelegate delegate) {
        // Posts the work to the flash timer manager; if posting throws, the exception is swallowed
        // and nothing is reported to the delegate from here.
        try {
            timerManager.post(new DelegateRunnable(delegate, 26));
        } catch (Exception e) {
            int level = ScannerLog.level;
        }
    }

    public final boolean isBTLESupported() {
        Context context = this.context;
        HashMap cache = BluetoothUtils.cache;
        boolean supported = false;
        try {
            // Asks the package manager for the Bluetooth LE system feature; any exception gives
            // false instead of propagating.
            supported = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
        } catch (Exception e) {
        }
        return supported;
    }

    public final void setInvalidFrameAckLimit(int value) {
        throw null;
    }

    public final int getInvalidFrameAckLimit() {
        throw null;
    }

    public final int getAutomaticAuditLogReadCount() {
        throw null;
    }

    @NonNull
    public final String getSyncUrl() {
        throw null;
    }

    @Deprecated
    public final void setBluetoothTimeoutInterval(long timeout) {
        // Deprecated alias; the value is stored and read as the broker comm-setup timeout.
        setBrokerCommSetupTimeout(timeout);
    }

    @Deprecated
    public final long getBluetoothTimeoutInterval() {
        return getBrokerCommSetupTimeout();
    }

    public final void setBrokerCommSetupTimeout(final long timeout) {
        throw null;
    }

    public final long getBrokerCommSetupTimeout() {
        throw null;
    }

    public final void setBrokerConnectTimeout(final long timeout) {
        throw null;
    }

    public final long getBrokerConnectTimeout() {
        throw null;
    }

    public final void setBrokerConnectAttempts(final int attempts) {
        throw null;
    }

    public final int getBrokerConnectAttempts() {
        throw null;
    }

    public final void setBrokerPostConnectSleepTime(final int value) {
        throw null;
    }

    public final int getBrokerPostConnectSleepTime() {
        throw null;
    }

    public final void setBTLEMessageTimeoutInterval(final int timeout) {
        throw null;
    }

    public final int getBTLEMessageTimeoutInterval() {
        throw null;
    }

    public final void setSyncTimeoutInterval(final long timeout) {
        throw null;
    }

    public final long getSyncTimeoutInterval() {
        throw null;
    }

    public final void setNoDeviceOnScanSyncDelay(final int value) {
        throw null;
    }

    public final int getNoDeviceOnScanSyncDelay() {
        throw null;
    }

    public final void setCredentialSyncFrequency(int value) {
        throw null;
    }

    public final int getCredentialSyncFrequency() {
        throw null;
    }

    public void setPendingPin(@NonNull final String pin) {
        throw null;
    }

    public final boolean isAutosyncEnabled() {
        throw null;
    }

    public boolean isPassiveScanningEnabled() {
        return false;
    }

    public final void setAutosyncEnabled(final boolean enabled) {
        throw null;
    }

    public final boolean isInstallerModeEnabled() {
        throw null;
    }

    public final boolean isLocalDeviceUpToDate() {
        throw null;
    }

    public boolean needsToSync() {
        throw null;
    }

    // </editor-fold>

    // <editor-fold desc="Bluetooth State">

    public final void registerForBluetoothStateChanges(@Nullable BluetoothStateWatcher watcher) {
        // Only one watcher is held at a time: the previous listener is removed under the
        // receiver's lock before any new one is registered. Passing null just removes the current
        // listener.
        BluetoothStateListener stateListener = this.stateListener;
        if (stateListener != null) {
            BroadcastReceiverCompatShim stateManager = this.stateReceiver;
            synchronized (stateManager) {
                stateManager.listeners.remove(stateListener);
            }
        }

        if (watcher != null) {
            BluetoothStateListener listener = this.stateListener = new BluetoothStateListener(watcher);
            this.stateReceiver.register(listener);
        }
    }

    @Nullable
    public final Integer getBluetoothState() {
        // The state is read directly from the adapter each time rather than from the registered
        // listener.
        return BluetoothUtils.getBluetoothAdapterState(context);
    }

    public final void setLocationProvider(TRLocationProvider provider) {
        this.locationProvider = provider;
    }

    public final TRLocationProvider getLocationProvider() {
        return locationProvider;
    }

    public final void setSyncGeoLocationProvider(TRSyncGeoLocationProvider provider) {
        this.syncGeoLocationProvider = provider;
    }

    public final TRSyncGeoLocationProvider getSyncGeoLocationProvider() {
        return syncGeoLocationProvider;
    }

    public boolean hasFeature(@NonNull TRFeature feature) {
        // Each feature needs a minimum server API version. With version 2, BeaconLogging,
        // GeolocationSync and PublicKeys report true and BinaryFirmwareSets false; features not
        // listed in the switch always report false.
        int version = serverApiVersion();
        switch (feature) {
            case BeaconLogging:
            case GeolocationSync:
                return version >= 1;
            case PublicKeys:
                return version >= 2;
            case BinaryFirmwareSets:
                return version >= 3;
        }
        return false;
    }

    public int serverApiVersion() {
        throw null;
    }

    // </editor-fold>

    // <editor-fold desc="Device Management">

    public final OperationConfig newSessionConfig() {
        // Copies the current broker timeouts, attempts, sleep time, frame-ack limit and location
        // provider into a new config, so a config already built does not follow later setting
        // changes. Callers set device and request themselves.
        OperationConfig config = new OperationConfig(context);
        config.commSetupTimeout = getBrokerCommSetupTimeout();
        config.connectTimeout = getBrokerConnectTimeout();
        config.connectAttempts = getBrokerConnectAttempts();
        config.locationProvider = getLocationProvider();
        config.postConnectSleepTime = getBrokerPostConnectSleepTime();
        config.invalidFrameAckLimit = getInvalidFrameAckLimit();
        return config;
    }

    @NonNull
    public final ArrayList<TRDevice> getActiveDevices() {
        // Walks every registered broker handler and keeps the device of each that has one; the
        // list is freshly built and never null, empty when no handler holds a device.
        ArrayList activeHandlers = HandlerRegistry.getAll();
        ArrayList<TRDevice> activeDevices = new ArrayList<TRDevice>();
        for (TRBroker activeHandler : (ArrayList<TRBroker>) activeHandlers) {
            if (activeHandler.getDevice() != null) {
                activeDevices.add(activeHandler.getDevice());
            }
        }
        return activeDevices;
    }

    @Deprecated
    public final TRDevice getActiveDevice() {
        return null;
    }

    public final TRDiscoveryRequest getActiveDiscovery() {
        Objects.requireNonNull(session);
        return null;
    }

    public final void startDiscovery(TRDiscoveryRequest request) {
        getNoDeviceOnScanSyncDelay();
        Objects.requireNonNull(request);
        BaseScanSession scanSession = this.session;
        newSessionConfig();
        Objects.requireNonNull(scanSession);
        throw null;
    }

    public final void stopDiscovery() {
        // Delegates to the scan session, so it needs a session to be present.
        session.stopDiscovery();
    }

    public final void broadcastTetheringState(int state) {
        // The tethering timer is cancelled first so it cannot fire after the state has been
        // broadcast by hand.
        DelayedTimer.cancelByName("TetheringBroadcastTimerId");
        try {
            TetheredOpenTask task = openRunnable;
            if (task != null) {
                // The result code is handed to the pending tethered-open task; exceptions in this
                // block are swallowed.
                task.setResultCode(state);
                throw null;
            }
        } catch (Exception e) {
        }
    }

    public final void onPrimaryOpenComplete(DKPrimaryOpenRequest request, DKPrimaryOpenDelegate delegate,
                                            TRError error, TRDevice device, DKTracking tracking, ArrayList devices) {
        // The response is posted to the main thread, then auto-sync is checked and the scan
        // session that primaryOpen stopped is resumed.
        DKPrimaryOpenResponse response = new DKPrimaryOpenResponse(request, device, error, tracking, devices);
        ResponseParser.runOnMain(new DelegateMainThreadRunnable(delegate, response, 4));
        triggerAutoSync("TRSyncTriggerAfterPrimaryOpen");
        session.resume();
    }

    public void primaryOpen(@NonNull DKPrimaryOpenRequest request, @NonNull DKPrimaryOpenDelegate delegate) {
        // Scanning stops before a device is contacted; onPrimaryOpenComplete resumes it.
        this.session.stop();
        OperationConfig config = newSessionConfig();
        config.request = request;
        // A cached session for the device selects the tethered path below; without one the open
        // goes through TRBroker.dispatch.
        CachedSession cached = CachedSession.findById(config.device = request.device);
        if (cached != null) {
            // The cached connection is dropped and its timeout handler reset before the session is
            // reused for the open.
            cached.commandState.connection.disconnect();
            cached.commandState.connection.timeoutHandler.reset();
            cached.commandState.command.mode = 11;
            CommandState ss = cached.commandState;
            Objects.requireNonNull(ss);
            ss.command.openParameters.openOptions = request.openOptions;
            openRunnable = new TetheredOpenTask(this, cached, request, config, delegate, 1);
            activeSession = cached;
            // The timer fires when the cached session expires: with expiryTime 5000 ms after now,
            // the delay is 5000 ms. cancelRequest and broadcastTetheringState cancel it by the
            // same name.
            DelayedTimer.startTimer("TetheringBroadcastTimerId", cached.expiryTime - System.currentTimeMillis(), null,
                    new FrameworkCallback(this, 4));

            String serialNumber = cached.serialNumber;
            CallbackDispatcher callbackDispatcher = new CallbackDispatcher(this, cached, 10);
            String peripheralSerialNumber = getLocalDeviceSerialNumber();
            // The advertised name joins the local device serial and the cached session serial with
            // a dot, e.g. local A1 and cached B2 give "A1.B2".
            String advertisingName =
                    String.format(Locale.US, "%s.%s", peripheralSerialNumber, serialNumber);

            BleServerState advertisingServer = this.bleServer;
            UUID advertisingUuid = BleUuids.EDDYSTONE_SERVICE_UUID;
            Objects.requireNonNull(advertisingServer);
            try {
                BluetoothLeAdvertiser advertiser = advertisingServer.advertiser;
                // Any earlier advertising set is stopped before a new one starts; failures here
                // are ignored so the open continues.
                if (advertiser != null) {
                    advertiser.stopAdvertisingSet(advertisingServer.advertiseCallback);
                }
            } catch (Exception e) {
            }
            long startedAt = System.currentTimeMillis();
            AdvertisingStarter starter = new AdvertisingStarter(advertisingServer, startedAt, advertisingUuid, advertisingName);
            // Advertising is started off the caller's thread with the Eddystone service UUID and
            // the name above.
            ResponseParser.runInBackground(new DelegateMainThreadRunnable(advertisingName, starter, 14));

            BleServerState gattServerState = this.bleServer;
            UUID serviceUuid = BleUuids.DIRECTKEY_SERVICE_UUID;
            UUID characteristicUuid = BleUuids.DIRECTKEY_SERVICE_UUID_NEW;
            GattRequestHandler handler = new GattRequestHandler(callbackDispatcher);
            Objects.requireNonNull(gattServerState);
            try {
                BluetoothGattServer gattServer = gattServerState.gattServer;
                if (gattServer != null) {
                    // Existing GATT services are cleared so only the service added below is
                    // offered for this open.
                    gattServer.clearServices();
                }
            } catch (Exception e) {
            }
            try {
                // The handler is keyed by the lowercase form of the characteristic UUID string.
                gattServerState.handlers.put(characteristicUuid.toString().toLowerCase(), handler);
                BluetoothGattService service = new BluetoothGattService(serviceUuid, 0);
                // Service type 0 is SERVICE_TYPE_PRIMARY; properties 12 are write plus
                // write-without-response and permission 16 is PERMISSION_WRITE. The service is
                // added only when the characteristic was accepted, and errors are ignored.
                if (service.addCharacteristic(new BluetoothGattCharacteristic(characteristicUuid, 12, 16))) {
                    gattServerState.gattServer.addService(service);
                }
            } catch (Exception e) {
            }
            // The tethered path ends here without a broker dispatch; the result arrives through
            // the callback dispatcher and the open task.
            return;
        }

        // Non-tethered open: the broker runs the exchange and PrimaryOpenCallback builds the
        // response.
        PrimaryOpenCallback completion = new PrimaryOpenCallback(this, request, config, delegate);
        UUID brokerId = TRBroker.brokerUuid;
        TRBroker.dispatch(config.device, config, 2, 4, BrokerCallbackHolder.DEFAULT,
                new CallbackDispatcher(completion, config, 1));
    }

    public void secondaryOpen(@NonNull DKSecondaryOpenRequest request, @NonNull DKSecondaryOpenDelegate delegate) {
        session.stop();
        OperationConfig config = newSessionConfig();
        config.request = request;
        TRDevice device = config.device = request.device;
        ConfigOperation operation = new ConfigOperation(this, request, delegate, config);
        UUID brokerId = TRBroker.brokerUuid;
        // The one-element array is a shared slot: the same array goes to the first callback and to
        // the adapter, so a broker config stored by one can be read by the other.
        TRBrokerConfig[] configs = {null};
        TRBroker.dispatch(device, config, 17, 17, new DelegatingCallbacks(config, configs, 1),
                new DelegateAdapter(operation, config, configs, 1));
    }

    public final void requestOpen(@NonNull TRDevice device, @NonNull String pin, @NonNull TRDeviceActionDelegate delegate) {
        // The shorter overload passes true for openOptions.
        requestOpen(device, pin, true, delegate);
    }

    public final void requestOpen(@NonNull TRDevice device, @NonNull String pin, boolean openOptions,
                                  @NonNull TRDeviceActionDelegate delegate) {
        // The PIN becomes user-PIN authentication, and the boolean action delegate is adapted to
        // the primary-open delegate.
        primaryOpen(new DKPrimaryOpenRequest(device, DKOperationAuthentication.userPin(pin), openOptions),
                new DelegateRunnable(delegate, 27));
    }

    /**
     * Unlike the open and config calls, this does not stop the scan session; the session is handed
     * to the broker together with the config.
     */
    public void requestAuthenticate(@NonNull TRDevice device, @NonNull DKOperationAuthentication authentication) {
        OperationConfig config = newSessionConfig();
        config.device = device;
        config.request = new DKOperationRequest(device, authentication);
        TRBroker.requestAuthenticate(session, config);
    }

    public void requestConnection(@NonNull TRDevice device) {
        OperationConfig config = newSessionConfig();
        config.device = device;
        config.request = new DKOperationRequest(device);
        TRBroker.requestConnection(session, config);
    }

    public final boolean cancelRequest(@NonNull TRDevice device, @NonNull TRDeviceDelegate delegate) {
        AwareWrapper arbitrator = new AwareWrapper(this, delegate, device, 4);
        UUID brokerId = TRBroker.brokerUuid;
        DeviceConnection connection = device.connection;
        // Cancellation goes through the broker handler for the device's connection; a device with
        // no connection reports false.
        boolean cancelled = connection == null ? false : HandlerRegistry.getOrCreate(connection, null).cancel(arbitrator);
        DelayedTimer.cancelByName("TetheringBroadcastTimerId");

        CachedSession cached = this.activeSession;
        if (cached != null) {
            DeviceConnection current = device.connection;
            // When the device's connection belongs to the active tethered session and an open task
            // exists, a tethering state is broadcast and the cached session is kept.
            if (current != null && cached.id == current.sequence && openRunnable != null) {
                broadcastTetheringState(39678);
                return cancelled;
            }
        }
        // Otherwise the device's cached session is dropped, so a later primaryOpen takes the
        // broker path instead of the tethered one.
        CachedSession session = CachedSession.findById(device);
        if (session != null) {
            CachedSession.removeFromCache(session);
        }
        return cancelled;
    }

    // </editor-fold>

    // <editor-fold desc="Sync Operations">

    @NonNull
    public final ArrayList<TRHostSession> listActiveHostSessions() {
        // Copies the values under the map's lock, so callers iterate a snapshot that later session
        // changes cannot disturb.
        synchronized (TRHostSession.activeSessions) {
            return new ArrayList<TRHostSession>(TRHostSession.activeSessions.values());
        }
    }

    @Deprecated
    public final TRHostSession getActiveHostSession() {
        return null;
    }

    public final void requestSyncWithServer(@NonNull TRSyncRequest request) {
        // The sync request is stamped with the geolocation provider and its start time in
        // milliseconds.
        request.trLocationProvider = getSyncGeoLocationProvider();
        request.syncStartedAt = System.currentTimeMillis();
        throw null;
    }

    public final TRSyncRequest getActiveSyncRequest() {
        return syncRequest;
    }

    public final void triggerAutoSync(String trigger) {
        int level = ScannerLog.level;
        // Auto-sync runs only when it is enabled and the framework reports a sync is needed; the
        // trigger name travels with the completion callback.
        if (isAutosyncEnabled() && needsToSync()) {
            new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback(new SyncCompletedCallback(this, trigger, 0));
            System.currentTimeMillis();
            throw null;
        }
    }

    public final void pingServer(@NonNull final TRPingDelegate delegate) {
        // Start time for the elapsed value reported to the delegate.
        long start = System.currentTimeMillis();
        Objects.requireNonNull(MeteringClient.getInstance());
        try {
            Locale locale = Locale.US;
            throw null;
        } catch (Exception e) {
            int level = ScannerLog.level;
            // Any failure is wrapped as an undefined framework error and reported with the elapsed
            // milliseconds; exceptions from that report are swallowed.
            TRError error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
            try {
                notifyPing(this, error, null, System.currentTimeMillis() - start, delegate);
            } catch (Exception e3) {
                int innerLevel = ScannerLog.level;
            }
        }
    }

    public static void notifyPing(TRFramework self, TRError error, JSONObject message, long elapsedTime, final TRPingDelegate delegate) {
        Objects.requireNonNull(self);
        if (delegate != null) {
            try {
                // On the main thread the delegate runs inline; from any other thread it is posted
                // to the main looper, so it always runs on the main thread. A null delegate is
                // ignored.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    delegate.onComplete(error, message, elapsedTime);
                } else {
                    new Handler(Looper.getMainLooper()).post(new PingRunnable(self, error, message, elapsedTime, delegate));
                }
            } catch (Exception e) {
                int level = ScannerLog.level;
            }
        }
    }

    @NonNull
    public final String getDefaultInventoryUrl() {
        return "service-host.example";
    }

    @Nullable
    public final String getInventoryUrl() {
        throw null;
    }

    public final void setInventoryUrl(@NonNull String url) {
        throw null;
    }

    // </editor-fold>

    // <editor-fold desc="Local Device Operations">

    public void importFirmwareFile(@NonNull Uri firmwareUri, @NonNull String passphrase, @NonNull DKImportFirmwareDelegate delegate) {
        // Import runs in the background; the delegate receives the resulting firmware set or an
        // error.
        ResponseParser.runInBackground(new FirmwareImportTask(this, passphrase, delegate, firmwareUri));
    }

    public void deleteFirmwareSet(@NonNull TRFirmwareSet firmwareSet, @NonNull TRErrorDelegate delegate) {
        ResponseParser.runInBackground(new DelegateMainThreadRunnable(firmwareSet, delegate, 2));
    }

    public final void listFirmwareSets(@NonNull TRFirmwareSetDelegate delegate) {
        listFirmwareSets(null, delegate);
    }

    public final void listFirmwareSets(@Nullable final String firmwareSet, @NonNull final TRFirmwareSetDelegate delegate) {
        // In installer mode the list is built in the background; otherwise the delegate is called
        // at once, on the caller's thread, with an empty list, so callers must not assume which
        // thread runs it.
        if (isInstallerModeEnabled()) {
            ResponseParser.runInBackground(new DelegateMainThreadRunnable(firmwareSet, delegate, 0));
        } else {
            ArrayList<TRFirmwareSet> emptyList = new ArrayList<TRFirmwareSet>();
            if (delegate != null) {
                try {
                    delegate.onComplete(emptyList);
                } catch (Exception e) {
                    int level = ScannerLog.level;
                }
            }
        }
    }

    public final void listOwnerPermissions(@NonNull DKOwnerPermissionListDelegate delegate) {
        new ArrayList<>();
        throw null;
    }

    public final void listOwners(@NonNull TROwnerListDelegate delegate) {
        new ArrayList<>();
        throw null;
    }

    public final void removeAuthorizations(TRErrorDelegate delegate) {
        // The delegate is passed as the single argument to the task's execute call.
        new DefaultErrorTask(this).execute(new TRErrorDelegate[]{delegate});
    }

    public final void removeCredentials(TRErrorDelegate delegate) {
        new UnsupportedFeature(this).execute(new TRErrorDelegate[]{delegate});
    }

    public final void countAuthorizedDevices(TRLongDelegate delegate) {
        new CountDevicesTask(this).execute(new TRLongDelegate[]{delegate});
    }

    public final void listAuthorizedDevices(@NonNull TRDeviceListDelegate delegate) {
        // -1 for both start and end is the no-range form passed to the scan result task.
        listAuthorizedDevices(-1L, -1L, delegate);
    }

    public final void listAuthorizedDevices(long start, long end, @NonNull TRDeviceListDelegate delegate) {
        new ScanResultTask(start, end).execute(new TRDeviceListDelegate[]{delegate});
    }

    public final void listDeviceNames(@NonNull TROwner owner, @NonNull TRDeviceNameListDelegate completionRunner) {
        // Same pattern as listFirmwareSets: background lookup in installer mode, else an immediate
        // empty list on the caller's thread with exceptions swallowed.
        if (isInstallerModeEnabled()) {
            ResponseParser.runInBackground(new DelegateMainThreadRunnable(owner, completionRunner, 1));
        } else {
            ArrayList<TRDeviceName> emptyList = new ArrayList<TRDeviceName>();
            if (completionRunner != null) {
                try {
                    completionRunner.onComplete(emptyList);
                } catch (Exception e) {
                    int level = ScannerLog.level;
                }
            }
        }
    }

    public final void clearClientMetaData() {
        throw null;
    }

    public final void setClientMetaDataValue(@NonNull String key, @NonNull String value) {
        throw null;
    }

    public final void clearClientMetaDataValue(@NonNull String key) {
        throw null;
    }

    @Nullable
    public final String getClientMetaDataValue(@NonNull String key) {
        throw null;
    }

    @NonNull
    public final HashMap<String, String> getAllClientMetaData() {
        throw null;
    }

    public final void listMeterings(@NonNull TRMeteringDelegate delegate) {
        MeteringClient.getInstance();
        throw null;
    }

    @Nullable
    public final Long getLocalDeviceCredentialEndDate() {
        throw null;
    }

    @Nullable
    public final Long getLocalDeviceCredentialStartDate() {
        throw null;
    }

    @Nullable
    public final TROwner getLocalDeviceOwner() {
        throw null;
    }

    @Nullable
    public final String getLocalDeviceSerialNumber() {
        throw null;
    }

    @Nullable
    public final String getLocalDeviceSystemCode() {
        throw null;
    }
    // </editor-fold>

    // <editor-fold desc="Secure Connect Enrollment">

    public final void setAuthorizationCode(@NonNull String code, @NonNull String inventory,
                                           @NonNull String encryption, @NonNull final TRErrorDelegate completion) {
        TRError error;
        // Arguments are checked in order and the first blank one decides the error; the errors
        // name the inventory and encryption arguments syncUrl and pinCode.
        if (TRByteUtils.isBlank(code)) {
            error = TRError.invalidParameter("authorizationCode", "authorizationCode is nil");
        } else if (TRByteUtils.isBlank(inventory)) {
            error = TRError.invalidParameter("syncUrl", "syncUrl is nil");
        } else if (TRByteUtils.isBlank(encryption)) {
            error = TRError.invalidParameter("pinCode", "pinCode is nil");
        } else {
            boolean authorizing;
            synchronized (this) {
                // Read under the instance lock so it agrees with other threads that change the
                // flag.
                authorizing = this.authorizing;
            }
            if (!authorizing) {
                throw null;
            }
            // An authorization already in progress is refused and reported through notifyError
            // like a validation failure.
            error = TRError.operationNotAllowed("setAuthorizationCode", "Authorization in progress");
        }
        notifyError(error, completion);
    }

    public final void notifyError(final TRError err, final TRErrorDelegate delegate) {
        if (delegate != null) {
            try {
                // Same main-thread rule as notifyPing: inline on the main looper, posted
                // otherwise; a null delegate is ignored and exceptions are swallowed.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    delegate.onComplete(err);
                } else {
                    new Handler(Looper.getMainLooper()).post(new ErrorMainThreadRunnable(this, err, delegate));
                }
            } catch (Exception e) {
                int level = ScannerLog.level;
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Device Configuration">

    public final void readConfig(@NonNull DKReadConfigRequest request, @NonNull DKReadConfigDelegate delegate) {
        // Scanning stops before the device is contacted.
        session.stop();
        OperationConfig config = newSessionConfig();
        TRDevice device = config.device = request.device;
        config.request = request;
        ConfigOperation operation = new ConfigOperation(this, request, config, delegate);
        UUID brokerId = TRBroker.brokerUuid;
        // One-element holder shared by the capture callback and the relay, so the config read by
        // the first reaches the operation.
        TRBrokerConfig[] configs = {null};
        TRBroker.dispatch(device, config, 8, 8, new ConfigCapture(configs, 0), new ConfigRelay(operation, configs, 0));
    }

    @Deprecated
    public final void remoteUpdateRtc(@NonNull TRDevice device, @NonNull TRDeviceActionDelegate delegate) {
        // Deprecated form: builds a request from the device and adapts the boolean action delegate
        // to the RTC completion delegate.
        remoteUpdateRtc(new DKRemoteUpdateRtcRequest(device), new CallbackDispatcher(this, delegate, 9));
    }

    public void remoteUpdateRtc(@NonNull DKRemoteUpdateRtcRequest request, @NonNull DKUpdateRtcCompleteDelegate delegate) {
        session.stop();
        OperationConfig config = newSessionConfig();
        config.request = request;
        config.device = request.device;
        // RTC updates go through TRBroker.remoteUpdate rather than the generic dispatch.
        TRBroker.remoteUpdate(config, new DelegateAdapter(this, request, delegate, 4));
    }

    public void readAuditLog(@NonNull DKReadAuditLogRequest request, @NonNull DKReadAuditLogProgressDelegate progressRunnable, @NonNull DKReadAuditLogCompleteDelegate runResults) {
        // Unlike the other device operations, the scan session is not stopped here.
        OperationConfig config = newSessionConfig();
        config.request = request;
        TRDevice device = config.device = request.device;
        // Progress reports are wrapped so they reach the app's progress delegate; the final
        // response goes to runResults.
        DelegateRunnable progress = new DelegateRunnable(progressRunnable, 28);
        AwareWrapper operation = new AwareWrapper(request, config, runResults, 0);
        UUID brokerId = TRBroker.brokerUuid;
        TRBrokerConfig[] configs = {null};
        TRBroker.dispatch(device, config, 16, 16, new DelegateAdapter(config, configs, progress, 3),
                new CallbackDispatcher(operation, configs, 2));
    }

    public final void writeConfig(@NonNull final DKWriteConfigRequest request, @NonNull final DKWriteConfigDelegate delegate) {
        session.stop();
        OperationConfig config = newSessionConfig();
        config.device = request.device;
        config.request = request;
        TRBrokerConfig brokerConfig = request.getBrokerConfig();
        ConfigOperation operation = new ConfigOperation(this, config, request, delegate);
        UUID brokerId = TRBroker.brokerUuid;
        // The broker config is validated against the request's authentication before anything is
        // dispatched.
        TRError error = TRBroker.validateConfig(brokerConfig, config.request.authentication);

        if (error != null) {
            TRBroker.reportFailure(config.device, config, 11, error);
            throw null;
        }
        // The broker config rides with the dispatch so it can be written, and errors flow back
        // through the config operation.
        TRBroker.dispatch(config.device, config, 11, 11, new DelegateRunnable(brokerConfig, 20), new ErrorRelay(operation, 0));
    }

    @Deprecated
    public final void readBrokerConfig(@NonNull TRDevice device,
                                       @NonNull String userPassword,
                                       @NonNull TRReadBrokerConfigDelegate delegate) {
        // The password is sent as user-PIN authentication, and the old-style delegate is adapted
        // to the read-config delegate.
        DKOperationAuthentication authentication =
                DKOperationAuthentication.userPin(userPassword);
        DKReadConfigRequest request = new DKReadConfigRequest(device, authentication);
        readConfig(request, new DelegatingCallbacks(this, delegate, 9));
    }

    @Deprecated
    public final void writeBrokerConfig(@NonNull TRDevice device,
                                        @NonNull String userPassword,
                                        @NonNull TRBrokerConfig brokerConfig,
                                        @NonNull TRErrorDelegate delegate) {
        // Builds a write request with user-PIN authentication and adapts the error delegate to the
        // write-config delegate.
        DKWriteConfigRequest request = new DKWriteConfigRequest(
                device, DKOperationAuthentication.userPin(userPassword), brokerConfig
        );
        writeConfig(request, new DelegatingCallbacks(this, delegate, 8));
    }

    public void updatePayload(@NonNull TRPayloadRequest request, @NonNull TRPayloadCompletionDelegate delegate) {
        String payload = request.payload;
        // A payload is valid only when non-empty, at most 400 characters and made of hex digits:
        // "0A1b" passes, "0x1F" fails on the x, and 401 characters fail before the pattern is
        // tried. TextUtils.isEmpty also covers null, so the matcher never sees null.
        boolean isValid = !TextUtils.isEmpty(payload) && payload.length() <= 400;
        if (isValid) {
            final String pattern = "^[0-9a-fA-F]+$";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(payload);
            isValid = m.matches();
        }
        if (isValid) {
            if (isInstallerModeEnabled()) {
                throw null;
            } else {
                // Valid payloads are refused outside installer mode; both errors reach the
                // delegate on the main thread.
                TRPayloadCompletionDelegate.safeInvokeOnMainThread(delegate, request, TRError.requiresInstallerMode("payload"));
            }
        } else {
            TRPayloadCompletionDelegate.safeInvokeOnMainThread(delegate, request, TRError.invalidParameter("payload", "Payload must be valid"));
        }
    }
    // </editor-fold>

    // <editor-fold desc="Firmware">

    public final void flashFirmware(@NonNull TRDeviceFlashRequest request, @NonNull String pin,
                                    @NonNull TRFlashProgressDelegate progressDelegate,
                                    @NonNull TRFlashCompletionDelegate completionDelegate) {
        // The PIN is stored on the request as user-PIN authentication before the main overload
        // runs.
        request.authentication = DKOperationAuthentication.userPin(pin);
        flashFirmware(request, progressDelegate, completionDelegate);
    }

    public final void flashFirmware(@NonNull TRDeviceFlashRequest request, @NonNull TRFlashProgressDelegate progressDelegate,
                                    @NonNull TRFlashCompletionDelegate completionDelegate) {
        // Installer mode is checked before the request's own inputs, so outside it the mode error
        // is the only one reported.
        if (!isInstallerModeEnabled()) {
            TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, TRError.requiresInstallerMode("flashFirmware"));
            return;
        }
        TRError error = request.validateInputs();
        if (error != null) {
            TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, error);
            return;
        }
        synchronized (request) {
            // The cancel flag is cleared under the request's lock, the lock cancelFlash uses to
            // set it, so a cancel from an earlier run does not stop the new one.
            request.cancelled = false;
        }
        System.currentTimeMillis();
        request.state = TRDeviceFlashRequest.State.NotStarted;
        throw null;
    }

    public final void flashNextImage(TRDeviceFlashRequest request, TRFlashProgressDelegate progressDelegate,
                                     TRErrorDelegate completionDelegate) {
        // Reaching the end of the image list completes the flash with a null error on the caller's
        // thread; with two images, index 2 ends the run.
        if (request.currentImageIndex >= request.imageProgress.size()) {
            TRErrorDelegate.safeInvoke(completionDelegate, null);
            return;
        }
        TRFlashImageProgress progress = (TRFlashImageProgress) request.imageProgress.get(request.currentImageIndex);
        // The current image moves to Transmit and both its timers start before progress is posted.
        progress.state = TRFlashImageProgress.State.Transmit;
        progress.elapsedTimer.start();
        progress.transferTimer.start();
        TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
        throw null;
    }

    public final void cancelFlash(@NonNull TRDeviceFlashRequest request) {
        synchronized (request) {
            // Setting the flag under the request's lock pairs with the reset in flashFirmware; the
            // device request is then cancelled through cancelRequest.
            request.cancelled = true;
        }
        cancelRequest(request.device, new FrameworkCallback(this, 3));
    }

    public static void cancelFlashTimers(TRFramework framework) {
        Objects.requireNonNull(framework);
        // Cancels both named flash timers by name; cancelling one that is not running is expected
        // here.
        DelayedTimer.cancelByName("FlashFirmware_PostScanTimer");
        DelayedTimer.cancelByName("FlashFirmware_PostDiscoveryDelay");
    }

    @Deprecated
    public final void installDevice(@NonNull TRDeviceInstallRequest request, @NonNull String pin,
                                    @NonNull TRInstallProgressDelegate progressDelegate,
                                    @NonNull TRInstallCompletionDelegate completionDelegate) {
        request.authentication = DKOperationAuthentication.userPin(pin);
        installDevice(request, progressDelegate, completionDelegate);
    }

    public final void installDevice(@NonNull TRDeviceInstallRequest request,
                                    @NonNull TRInstallProgressDelegate progressDelegate,
                                    @NonNull TRInstallCompletionDelegate completionDelegate) {
        // Product support is checked before installer mode, so an unsupported device gets that
        // error even outside installer mode.
        if (!request.device.supportsMode6()) {
            TRInstallCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request,
                    TRError.operationNotAllowed("installDevice", "Product Code unsupported on this Api."));
            return;
        }
        if (!isInstallerModeEnabled()) {
            TRInstallCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, TRError.requiresInstallerMode("installDevice"));
            return;
        }
        synchronized (request) {
            // Cleared under the request's lock, pairing with cancelInstall, so a previous cancel
            // does not affect this run.
            request.cancelled = false;
        }
        System.currentTimeMillis();
        throw null;
    }

    public final void cancelInstall(@NonNull TRDeviceInstallRequest request) {
        synchronized (request) {
            // Marks the request cancelled under its lock, then cancels the device's pending broker
            // request.
            request.cancelled = true;
        }
        cancelRequest(request.device, new FrameworkCallback(this, 0));
    }
    // </editor-fold>

}
