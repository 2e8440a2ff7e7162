package app.auth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.media.ToneGenerator;
import android.os.Handler;

import codec.ByteUtils;
import com.onesignal.b4_2;
import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.BluetoothCardScanner;
import com.evrivo.developmentkit.TaptapService;
import com.evrivo.developmentkit.Vcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Drives one GATT session with a reader: scanning, timeouts, command frames and teardown. The
 * Handler fields made with no looper argument bind to the constructing thread's looper, so build
 * this on a looper thread.
 */
public final class GattSessionController {

    /**
     * These static flags are shared by every instance. markBusy sets active and closeGatt clears
     * it.
     */
    public static boolean keepAlive = false;
    public static boolean active = false;
    public static GattSessionController instance;
    public volatile boolean scanEnabled = true;
    public volatile boolean retryEnabled = true;
    public int retryCount = 0;
    public volatile boolean connectRequested = false;
    public volatile boolean busy = false;
    public boolean closing = false;
    /**
     * 99 is the idle step that GattTask restores on teardown. handleCommand moves it to 3.
     */
    public int commandStep = 99;
    public CommandState commandState;
    public ReaderDevice device;
    public List pendingCodes;
    public BluetoothGatt gatt;
    public VcardDatabase listener;
    public Context context;
    public BluetoothCardScanner manager;
    public ArcBlue arcBlue;
    public Handler mainHandler;
    public final ble.gatt.BleGattCallbackRouter gattCallback = new ble.gatt.BleGattCallbackRouter(this, 1);
    public int timeoutMs;
    public int retryIntervalMs;
    public Handler timeoutHandler = new Handler();
    public FlagSetter timeoutTask = new FlagSetter(this, 0);
    public FlagSetter retryTask = new FlagSetter(this, 1);
    public Handler watchdogHandler = new Handler();
    public FlagSetter watchdogTask = new FlagSetter(this, 2);

    public GattSessionController(Context context, ArcBlue arcBlue, BluetoothCardScanner bluetoothCardScanner, VcardDatabase visitorListener) {
        this.context = context;
        this.arcBlue = arcBlue;
        this.manager = bluetoothCardScanner;
        this.listener = visitorListener;
        this.mainHandler=new Handler(this.context.getMainLooper());
    }

    /**
     * Both delays stay 0 until loadTimeouts runs, and a 0 delay fires on the next loop pass.
     */
    public final void scheduleTimeouts() {
        int timeout = this.timeoutMs;
        int retryInterval = this.retryIntervalMs;

        BluetoothCardScanner scanner = this.manager;
        // A running scan is not restarted. The scanner is only flagged pending.
        if (!scanner.scanning) {
            scanner.startScan();
        } else {
            scanner.pending = true;
        }

        // Removing before posting keeps at most one of each task queued, so repeated calls push
        // the deadlines back instead of stacking them.
        this.timeoutHandler.removeCallbacks(this.timeoutTask);
        this.timeoutHandler.removeCallbacks(this.retryTask);
        this.timeoutHandler.postDelayed(this.timeoutTask, timeout);
        this.timeoutHandler.postDelayed(this.retryTask, retryInterval);
    }

    public final void closeGatt(BluetoothGatt gatt) {
        // Disconnect and close are in separate try blocks so close still runs when disconnect
        // throws.
        try {
            gatt.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            gatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // connectRequested is read here and passed on below before it is cleared further down.
        // Moving the reset above these posts would change what the posted tasks receive.
        if (this.connectRequested) {
            (new Handler(this.context.getMainLooper())).postDelayed(new DeviceEventDispatcher(this.device, 4), 1);
        }

        (new Handler(this.context.getMainLooper())).postDelayed(new androidx.emoji2.text.k_2(19), 1);
        (new Handler(this.context.getMainLooper())).postDelayed(new b4_2(this.connectRequested, 4), 1);

        // Entries of pendingCodes must be Integer. A single IntegerFilter match is enough to clear
        // the whole card store.
        boolean needSecurityState = false;
        if (this.pendingCodes != null) {
            Iterator iterator = this.pendingCodes.iterator();
            while (iterator.hasNext()) {
                Object o = iterator.next();
                if (filter.IntegerFilter.matches((Integer) o)) {
                    needSecurityState = true;
                    break;
                }
            }
        }

        if (needSecurityState) {
            this.arcBlue.getCardStore().clearAll();
        }

        if (this.listener != null) {
            this.listener.closeDatabase(null);
        }

        TaptapService service = TaptapService.getInstance();
        if (service != null) {
            service.securityCheckStart();
        }

        this.retryCount = 0;
        (new handlers.GattHandler(this, this.context.getMainLooper(), 5)).obtainMessage(0, null).sendToTarget();

        active = false;
        this.busy = false;
        this.connectRequested = false;

        // The scanner keeps its own ReaderDevice objects, matched by address. Both its copy and
        // this.device get their cards emptied and refreshPending set.
        BluetoothCardScanner scanner = this.manager;
        ReaderDevice targetDevice = this.device;
        if (targetDevice != null) {
            for (Object o : scanner.readers) {
                ReaderDevice reader = (ReaderDevice) o;
                if (reader.getAddress().equals(targetDevice.getAddress())) {
                    reader.cards = new ArrayList<>();
                    reader.refreshPending = true;
                    break;
                }
            }
        }

        try {
            scanner.watchdogHandler.removeCallbacks(scanner.watchdogTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // device must be non-null here. A null device throws only after all the cleanup above has
        // run.
        Objects.requireNonNull(targetDevice);
        targetDevice.cards = new ArrayList<>();
        targetDevice.refreshPending = true;
    }

    /**
     * Blocks the calling thread for the given milliseconds. An interrupt ends the wait early and
     * is swallowed.
     */
    public final void pause(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * In secure mode this queues the next vcard's data as blocks, or ends the session once every
     * vcard has been sent. Every path that does not return writes one random-challenge frame.
     */
    public final void handleCommand(BluetoothGatt gatt) {
        byte[] rndBytes;
        byte[] command;
        if (this.isSecureMode()) {
            (new Handler(this.context.getMainLooper())).postDelayed(new CommEventTask(this.device, this.commandState.protocolType), 1);

            // reset writes the 3000/1000 defaults, so opcode and both timeouts are saved first and
            // restored afterwards.
            CommandState state = this.commandState;
            byte opcode = state.opcode;
            int timeout = state.timeoutMs;
            int retry = state.retryMs;
            state.reset(opcode);
            state.timeoutMs = timeout;
            state.retryMs = retry;
            boolean isEmpty = state.vcards != null && state.vcards.size() <= state.vcardIndex;

            if (!isEmpty) {
                Vcard vcard = (Vcard) state.vcards.get(state.vcardIndex);
                // Type 65 applies only to a CSN or CSN-plus card on a device of version 7 or
                // later. Any other card, or no device, uses 64, and both keep isSecureMode true.
                boolean isNotNFC = state.device == null || !vcard.isCSN() && !vcard.isCSNplus() || state.device.version < 7;

                state.protocolType = isNotNFC ? (byte)64 : 65;
                state.phase = 1;
                state.cardId = vcard.decryptData();
                String cardData = vcard.getData();
                // Missing or empty card data becomes 16 zero bytes before encryption, so
                // appendBlocks still gets one full block.
                byte[] data = cardData != null && cardData.length() > 0 ? ByteUtils.hexToBytes(cardData) : new byte[16];
                data = ByteUtils.encrypt(data);

                state.appendBlocks(data);
                state.vcardIndex++;
            }

            // Once every vcard is sent, this plays the tone, persists state and phase, and
            // disconnects without writing a frame.
            if (isEmpty) {
                this.playSuccessTone();
                AppSettings.saveState(this.commandState, this.context);
                AppSettings.saveStatus(this.context, this.commandState.phase);
                gatt.disconnect();
                return;
            }
        }

        // Frame layout: byte 0 is protocolType, byte 1 is 0, then the random bytes. With type 64
        // the frame is [64, 0, r0, r1, ...].
        command = HmacUtils.randomBytes();
        rndBytes = ByteUtils.concat(new byte[2], command);
        rndBytes[0] = this.commandState.protocolType;
        this.commandState.frameLength = 1;
        rndBytes[1] = 0;
        this.commandStep = 3;

        this.writeBytes(gatt, rndBytes);
    }

    public final void markBusy() {
        active = true;
        this.busy = true;
    }

    /**
     * Scanning and timers are restarted before the close, so the next attempt is already scheduled
     * when teardown runs.
     */
    public static void resetSession(GattSessionController controller, BluetoothGatt gatt, boolean force) {
        controller.scheduleTimeouts();
        controller.closeGatt(gatt);
    }

    /**
     * Without a CommandState, the same defaults reset() uses apply: a 3000 ms timeout and a 1000
     * ms retry.
     */
    public final void loadTimeouts() {
        if (this.commandState != null) {
            this.timeoutMs = this.commandState.timeoutMs;
            this.retryIntervalMs = this.commandState.retryMs;
        } else {
            this.timeoutMs = 3000;
            this.retryIntervalMs = 1000;
        }
    }

    /**
     * True only for protocolType 64 or 65, the values handleCommand sets. reset() leaves it at -1.
     */
    public final boolean isSecureMode() {
        CommandState state = this.commandState;
        boolean hasState = state != null;
        boolean match = false;

        if (hasState) {
            byte protocolType = state.protocolType;
            match = protocolType == 64 || protocolType == 65;
        }

        return match;
    }

    /**
     * Searches only services whose UUID contains "00005301" and returns the first characteristic
     * whose UUID contains keyword, or null. UUID.toString is lowercase, so any hex letters in
     * keyword must be lowercase.
     */
    public final BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String keyword) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (!service.getUuid().toString().contains("00005301")) {
                continue;
            }

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().contains(keyword)) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    public final void playSuccessTone() {
        if (this.isSecureMode()) {
            (new ToneGenerator(4, 50)).startTone(93, 750);
            HmacUtils.vibrate(this.context);
        }
    }

    /**
     * Both posts run on the main looper after the current message, never inline. The caller
     * returns before the write or notify happens.
     */
    public final void writeBytes(BluetoothGatt gatt, byte[] data) {
        this.mainHandler.postDelayed(new android.support.v4.media.p_2(this, gatt, data, 29), 0);
    }

    public final void notifyCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.mainHandler.postDelayed(new CallbackTask(this, gatt, characteristic, 0), 0);
    }
}
