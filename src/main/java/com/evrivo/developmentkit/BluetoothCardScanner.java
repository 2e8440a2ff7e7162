/*
 * Finds and connects to nearby readers over Bluetooth LE for card presentation, and works through
 * a few steps. Scan results enter through onAdvertisement, which keeps only advertisements whose
 * tagged segments match, then onDeviceFound, which adds or updates an entry in readers. When
 * getScanState reports 0, onDeviceFound runs up to three selection passes, each with its own
 * freshness rule, to pick a reader and its matching cards. evaluateCards and tryPresent filter the
 * card list, build the session key and command state on the shared GattSessionController, and post
 * the connection task. The scanning, pending and connecting flags, together with currentReader,
 * are shared state that these methods set and clear at each exit.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import display.ErrorDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.camera.session.ReaderComparator;

import app.auth.AdParser;
import app.auth.AppSettings;
import app.auth.BluetoothSupport;
import app.auth.ChunkData;
import app.auth.CommandState;
import app.auth.DeviceEventDispatcher;
import app.auth.GattSessionController;
import app.auth.GattTask;
import core.ReaderDevice;
import app.auth.TypedHolder;
import app.auth.VcardDatabase;
import app.auth.VisitorErrorListener;
import app.auth.VisitorResponseListener;

import util.ByteUtils;

import scan.ScanCallbackAdapter;

public final class BluetoothCardScanner {
    /**
     * Compared byte for byte with every advertisement segment of type 3; any other content makes
     * onAdvertisement drop the whole advertisement.
     */
    public static final byte[] signature = {0x01, 0x53};

    public ArcBlue arcBlue;
    public GattSessionController controller;
    public volatile Object lock = new Object();

    public ReaderDevice currentReader;
    /**
     * ReaderDevice entries keyed by Bluetooth address, in the order first seen; sortReaders
     * reorders the list in place before each selection pass.
     */
    public ArrayList readers = new ArrayList();
    public Context context;

    /**
     * scanning tracks whether the LE scan was started here; pending and connecting are cleared and
     * set on each exit path of evaluateCards and onDeviceFound, so callers can tell an attempt in
     * progress from an idle scanner.
     */
    public volatile boolean scanning = false;
    public volatile boolean pending = false;
    public volatile boolean connecting = false;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public ArrayList scanFilters;
    /**
     * Id of the reader last handed to the controller; a reader with the same id is refused with
     * reason 10 unless controller.scanEnabled is true, so one reader is not picked again right
     * away.
     */
    public volatile String lastReaderId;

    public Handler timeoutHandler;
    /**
     * Start times of the two separate 2-second toast windows, one used by showErrorToast and one
     * by notifyFailure.
     */
    public long lastFailureToastTime = 0;
    public long lastRevokeToastTime = 0;

    /**
     * Passed to ScanSettings.Builder.setScanMode; 1 is ScanSettings.SCAN_MODE_BALANCED, and
     * resetTimeout puts it back to that value.
     */
    public int scanMode = 1;

    public ScanCallbackAdapter scanCallback = new ScanCallbackAdapter(this);
    public GattTask restartTask = new GattTask(this, 1);
    public GattTask timeoutTask = new GattTask(this, 2);
    public Handler restartHandler;

    public static BluetoothCardScanner instance;

    /**
     * The GattSessionController singleton is created only on the first construction and shared
     * after that, so a later scanner reuses the controller that holds the first scanner and
     * database. Bluetooth is set up before resetTimeout and startScan, because both read
     * bluetoothAdapter and leScanner.
     */
    public BluetoothCardScanner(Context ctx, ArcBlue blue) {
        context = ctx;
        arcBlue = blue;

        VcardDatabase db = blue.getCardStore();

        if (GattSessionController.instance == null) {
            GattSessionController.instance = new GattSessionController(context, arcBlue, this, db);
        }
        controller = GattSessionController.instance;

        initBluetooth();
        resetTimeout();

        if (blue.isServiceEnabled())
            startScan();
    }

    // Accepts only advertisements carrying both the reader's service UUID and its 0xBC51 manufacturer data.
    public static void onAdvertisement(BluetoothCardScanner scanner, BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Every exception from parsing or matching is caught and ignored, so a malformed scan
        // record just yields no device.
        try {
            boolean isCardSTID = false;
            boolean isTap = false;

            byte[] adPayload = null;
            List chunks = AdParser.parser.parse(scanRecord);
            Iterator it = chunks.iterator();

            while (it.hasNext()) {
                ChunkData segment = (ChunkData) it.next();

                // A type-3 segment that does not match returns at once, even if an earlier segment
                // matched; segments of other types are skipped.
                if (segment.index == 3) {
                    if (ByteUtils.arrayEquals(segment.payload, signature)) {
                        isCardSTID = true;
                        continue;
                    }
                    return;
                }

                if (segment.index == 255) {
                    byte[] raw = segment.payload;
                    if (raw == null)
                        return;
                    // Manufacturer data must be exactly 12 bytes: two leading bytes that must be
                    // 0xBC 0x51, and the rest from offset 2 copied out as the payload handed to
                    // ReaderDevice.
                    if (raw.length != 12)
                        return;

                    int pos0 = raw[0] & 0xff;
                    int pos1 = raw[1] & 0xff;

                    if (pos0 == 0xBC && pos1 == 0x51) {
                        adPayload = ByteUtils.copyRange(raw, 2, 10);
                        isTap = true;
                    } else {
                        return;
                    }
                }
            }

            // Both segment kinds must be present; an advertisement carrying only one of them is
            // ignored.
            if (isTap && isCardSTID)
                scanner.onDeviceFound(device, rssi, adPayload);

        } catch (Exception e) {

        }
    }

    /**
     * Each call puts the scan back to balanced mode, restarting a running scan so the mode takes
     * effect, and pushes the 30-second timeoutTask back. Called from the constructor, it starts
     * that timer.
     */
    public void resetTimeout() {
        if (timeoutHandler == null)
            timeoutHandler = new Handler(context.getMainLooper());

        if (scanMode != 1) {
            scanMode = 1;

            if (scanning) {
                stopScan();
                startScan();
            }
        }

        try {
            timeoutHandler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // removeCallbacks above guarantees at most one pending timeoutTask, so repeated calls
        // slide the deadline instead of stacking timers.
        timeoutHandler.postDelayed(timeoutTask, 1000 * 30);
    }

    public void sortReaders() {
        if (readers == null)
            return;
        if (readers.size() == 0)
            return;

        // Empty or null lists return early; the comparator gets this scanner and the value 15.
        Collections.sort(readers, new ReaderComparator(this, 15));
    }

    /**
     * Returns the evaluateCards code. For any code other than 5 (session started) or 85 (server
     * time request queued), it clears the controller busy flag and connecting and sets pending
     * again, so scanning can pick a reader.
     */
    public int tryPresent(List cards, int server) {
        int outcome = evaluateCards(cards, server, false);

        if (outcome != 5) {
            if (outcome != 85) {
                controller.busy = false;
                connecting = false;
                pending = true;
            }
        }
        return outcome;
    }

    /**
     * Return codes: -1 no current reader, 85 asynchronous server check queued, 81 to 84 all
     * visitor cards refused, 5 session posted. deviceCards is changed in place, and the same list
     * object becomes controller.commandState.vcards.
     */
    public int evaluateCards(List deviceCards, int source, boolean synced) {
        Context ctx = context;

        if (currentReader == null) {
            controller.busy = false;
            connecting = false;
            pending = true;
            return -1;
        }

        // Only on an unsynced call, and only when online: if any visitor card has state 0, the
        // decision is left to the Volley listeners, which receive this scanner, deviceCards and
        // source. Offline, the local checks below run instead.
        if (!synced) {
            boolean hasVisitor = deviceCards.stream().anyMatch(item -> {
                if (item == null) return false;
                if (((Vcard) item).isVisitor() == false) return false;
                return ((Vcard) item).getState() == 0;
            });

            if (hasVisitor) {
                boolean online = ByteUtils.isNetworkAvailable(ctx);

                if (online) {
                    // Inactive visitor cards are checked against the server time first
                    StringRequest whenOnline = new StringRequest(
                            Request.Method.GET,
                            "https://server.example/api/MobileUtil/GetServerCurrentTime",
                            new VisitorResponseListener(this, deviceCards, source),
                            new VisitorErrorListener(this, source, deviceCards)
                    );

                    // TypedHolder is created lazily under a class lock, so concurrent callers
                    // share one request queue.
                    TypedHolder holder;
                    synchronized (TypedHolder.class) {
                        if (TypedHolder.instance == null) {
                            TypedHolder.instance = new TypedHolder(ctx);
                        }
                        holder = TypedHolder.instance;
                    }

                    holder.getRequestQueue().add(whenOnline);
                    // No flags are cleared for 85, because tryPresent leaves them alone for this
                    // code while the request is in flight.
                    return 85;
                }
            }
        }

        // From here on, visitor cards pass only if the clock has not been tampered with and,
        // unless flag 380 is set, the last sync is at most one hour old.
        boolean hasVisitor = deviceCards.stream().anyMatch(item -> {
            if (item == null) return false;
            return ((Vcard) item).isVisitor();
        });

        if (hasVisitor) {
            int sentinel = 0;

            boolean tampered = AppSettings.isClockTampered(ctx);

            if (tampered == false) {
                boolean syncOff = ByteUtils.isFlagEnabled(ctx, 380);

                if (!syncOff) {
                    String nowStr = ByteUtils.getCurrentTimestamp();
                    SharedPreferences sp = ctx.getSharedPreferences(AppSettings.PREFS_NAME, 0);

                    String lastSync = sp.getString(AppSettings.KEY_LAST_SYNC,
                            "1970-01-01T00:00:00.0000000Z");
                    // Keeps the first 23 characters of the stored sync time (date and time down to
                    // milliseconds) and adds a zero UTC offset for timeDifferenceMillis. A stored
                    // value shorter than 23 characters would throw here.
                    String compareLimit = lastSync.substring(0, 23) + "+0000";

                    long elapsed = ByteUtils.timeDifferenceMillis(compareLimit, nowStr);

                    // One hour is 1000 * 60 * 60 = 3,600,000 ms; a sync 3,600,001 ms old already
                    // rejects every visitor card.
                    if (elapsed > (1000 * 60 * 60))
                        sentinel = 81;
                }
            } else {
                sentinel = 81;
            }

            if (sentinel != 0) {
                // The loop walks a copy so it can remove from deviceCards without a
                // ConcurrentModificationException; remove drops the first equal element on each
                // hit.
                ArrayList copy = new ArrayList(deviceCards);

                // All visitor cards are removed. If any other card is left, the code goes on with
                // code 5; otherwise code 81 is toasted and returned.
                Iterator it = copy.iterator();
                while (it.hasNext()) {
                    Vcard card = (Vcard) it.next();
                    if (card == null) continue;
                    if (card.isVisitor()) deviceCards.remove(card);
                }

                if (!deviceCards.isEmpty()) {
                    sentinel = 5;
                } else {
                    notifyFailure(source, 81);
                    controller.busy = false;
                    pending = true;
                    connecting = false;
                }
            } else {
                // With a valid clock only visitor cards in state 0 are removed, and they are
                // counted so the toast can use the single or plural wording.
                ArrayList copy = new ArrayList(deviceCards);
                int inactiveCount = 0;

                Iterator it = copy.iterator();
                while (it.hasNext()) {
                    Vcard card = (Vcard) it.next();

                    if (card == null) continue;

                    if (card.isVisitor()) {
                        if (card.getState() == 0) {
                            deviceCards.remove(card);
                            inactiveCount++;
                        }
                    }
                }

                if (!deviceCards.isEmpty()) {
                    sentinel = 5;
                } else {
                    boolean reachable = ByteUtils.isNetworkAvailable(ctx);

                    if (!reachable) {
                        sentinel = 84;
                        notifyFailure(source, 84);
                        controller.busy = false;
                        pending = true;
                        connecting = false;
                    } else {
                        // Example: a list holding just two inactive visitor cards leaves
                        // inactiveCount at 2, so 83 is used; exactly one gives 82. Offline, 84 is
                        // used before the count is looked at.
                        if (inactiveCount > 1) {
                            sentinel = 83;
                            notifyFailure(source, 83);
                            controller.busy = false;
                            pending = true;
                            connecting = false;
                        } else {
                            sentinel = 82;
                            notifyFailure(source, 82);
                            controller.busy = false;
                            pending = true;
                            connecting = false;
                        }
                    }
                }
            }

            // Failure codes return here; 5 means some cards are left and the session is set up
            // below.
            if (sentinel != 5)
                return sentinel;
        }

        // Vibrates only when source is neither 5 nor 1, and only if the VIBRATE permission check
        // returns 0 (PERMISSION_GRANTED).
        if (source != 5 && source != 1) {
            if (ctx.checkCallingOrSelfPermission("android.permission.VIBRATE") == 0) {
                BluetoothSupport.vibrate(ctx, 80);
            }
        }

        // Sets the static keepService flag and schedules the controller's keepServiceTask 10
        // seconds later.
        GattSessionController.keepService = true;
        controller.keepServiceHandler.postDelayed(controller.keepServiceTask, 10000L);

        controller.commandStep = 99;
        controller.scanEnabled = false;
        controller.retryEnabled = false;
        // Fresh command state for every attempt; scanEnabled and retryEnabled are turned off, so
        // getScanState returns 10 until something turns retries back on.
        controller.commandState = new CommandState((byte) 1, 5000, 2000);
        controller.commandState.protocolType = 64;
        controller.commandState.vcards = deviceCards;

        if (controller.listener == null) {
            controller.listener = arcBlue.getCardStore();
        }

        arcBlue.getCardStore().getDatabaseKey(true);

        // Session key: 16 random bytes, upper half overwritten by the device key masked with a byte sequence seeded from the first byte
        byte[] randomBytes = new byte[16];
        // The first 8 random bytes are kept as they are; secretKey is an independent copy of the
        // 16 random bytes.
        for (int idx = 0; idx < 16; idx++) {
            randomBytes[idx] = ByteUtils.randomByte();
        }
        byte[] secretKey = Arrays.copyOf(randomBytes, 16);
        byte[] deviceKey = BluetoothSupport.getDeviceKey(ctx);
        byte mask = secretKey[0];
        // Writes deviceKey[idx] into secretKey[idx + 8], so a device key longer than 8 bytes would
        // run past the 16-byte array.
        for (int idx = 0; idx < deviceKey.length; idx++) {
            // The int arithmetic is cut to 8 bits by the cast. Example: first byte 1 gives
            // 1*137+187 = 324, 324 % 256 = 68, so the first device key byte is XORed with 68; the
            // next mask is 68*137+187 = 9503, which is 31 after % 256.
            mask = (byte) ((mask * 137 + 187) % 256);
            secretKey[idx + 8] = (byte) (deviceKey[idx] ^ mask);
        }
        BluetoothSupport.sessionKey = secretKey;

        // The controller and its command state share the same ReaderDevice object, which is
        // normally the clone made during selection.
        ReaderDevice copy = currentReader;
        controller.device = copy;
        controller.commandState.device = copy;

        System.currentTimeMillis();
        Handler h = new Handler(context.getMainLooper());
        // The connection work runs as GattTask mode 0 on the main looper, after evaluateCards has
        // returned 5.
        h.post(new GattTask(this, 0));

        connecting = false;
        return 5;
    }

    /**
     * Debounces restartTask: each call cancels the pending run and posts it again 3501 ms later.
     */
    public void scheduleRestart() {
        if (restartHandler == null) {
            restartHandler = new Handler(context.getMainLooper());
        }

        try {
            restartHandler.removeCallbacks(restartTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

        restartHandler.postDelayed(restartTask, 3501);
    }

    public void showErrorToast(int errorCode) {
        // Throttle: a toast shown less than 2000 ms ago blocks this one. Example: last toast at
        // t=10,000, call at t=11,500 gives gap 9,500 < 10,000, so it is skipped.
        long gap = System.currentTimeMillis() - 2000;

        if (gap < lastFailureToastTime)
            return;

        // Only codes 79 and 50 produce a toast and restart the window; reasons such as 6, 1 and 10
        // from onDeviceFound pass silently and leave the window unchanged.
        switch (errorCode) {
            case 79:
                Context ctxA = context;
                Toast.makeText(ctxA, ctxA.getResources().getString(R.string.toast_phone_not_secured), 0).show();
                lastFailureToastTime = System.currentTimeMillis();
                break;

            case 50:
                Context ctxB = context;
                Toast.makeText(ctxB, ctxB.getResources().getString(R.string.toast_contact_NoSiteCode), 0).show();
                lastFailureToastTime = System.currentTimeMillis();
                break;
        }
    }

    /**
     * Readers are matched by Bluetooth address. A new address is appended and announced with
     * dispatcher event 1, and the method returns without a selection attempt. A known one is
     * refreshed, announced with event 2, and may then start a selection.
     */
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] adData) {
        int index = -1;

        for (int i = 0; i < readers.size(); i++) {
            if (((ReaderDevice) readers.get(i)).btDevice.getAddress().equals(device.getAddress())) {
                index = i;
                break;
            }
        }

        if (index < 0) {
            ArrayList<ReaderDevice> copy = readers;
            copy.add(new ReaderDevice(context, device, rssi, adData, arcBlue));
            Context ctx = context;
            ArrayList<ReaderDevice> r = readers;
            ReaderDevice target = (ReaderDevice) r.get(r.size() - 1);
            Handler h = new Handler(ctx.getMainLooper());
            // The dispatcher runs on the main looper after 1 ms, not on the scan callback thread.
            h.postDelayed(new DeviceEventDispatcher(target, 1), 1);
            return;
        }

        ReaderDevice known = (ReaderDevice) readers.get(index);
        // Readings outside -99..-3 dBm leave the stored entry untouched, but event 2 is still
        // posted below.
        if (rssi >= -99 && rssi <= -3) {
            known.markSeen();
            known.btDevice = device;
            known.parseAdvertisement(adData);
            if (rssi <= -3 && rssi >= -99) {
                // Keeps the last six RSSI values
                if (known.rssiHistory.size() < 6) {
                    known.rssiHistory.add(Integer.valueOf(rssi));
                } else {
                    // Once six readings are stored, each new reading drops the oldest and also
                    // clears forceAllow, so that override lasts only until the history is full.
                    known.forceAllow = false;
                    known.rssiHistory.remove(0);
                    known.rssiHistory.add(Integer.valueOf(rssi));
                }
            }
            known.adData = adData;
        }

        Context ctx = context;
        ReaderDevice target = (ReaderDevice) readers.get(index);
        new Handler(ctx.getMainLooper()).postDelayed(new DeviceEventDispatcher(target, 2), 1);

        // A connection is tried only when getScanState returns 0; for any other state the list is
        // at most re-sorted.
        int state = getScanState();

        if (state == 77) {
            sortReaders();
            return;
        }

        if (state != 0)
            return;

        // Pass one: walk readers in sorted order and take the first eligible, fresh reader that
        // has matching cards. Each candidate that passes is stored in currentReader even without
        // cards, so a later failure can report 50 rather than 6.
        sortReaders();
        connecting = true;
        currentReader = null;

        List matches = null;

        Iterator it = readers.iterator();
        while (it.hasNext()) {
            ReaderDevice r = (ReaderDevice) it.next();

            if (r.isEligible() == false) continue;

            Context ctxB = context;

            boolean ok = false;

            boolean nfcReady = false;

            // For slots below 2, if NFC is on and the reader type and firmware qualify (type 2
            // from major 9, type 3 from 5, type 4 from 12), the reader is skipped in this pass.
            if (r.slot < 2) {
                if (AppSettings.isNfcSupported(r.context)) {
                    NfcManager mgr = (NfcManager) r.context.getSystemService(Context.NFC_SERVICE);
                    NfcAdapter na = null;

                    if (mgr != null) na = mgr.getDefaultAdapter();

                    boolean alive = (na != null && na.isEnabled());

                    if (alive) {
                        if (r.getReaderType() == 2 && r.firmwareMajor >= 9) nfcReady = true;

                        if (r.getReaderType() == 3 && r.firmwareMajor >= 5) nfcReady = true;

                        if (r.getReaderType() == 4 && r.firmwareMajor >= 12) nfcReady = true;
                    }
                }
            }

            // Readers reachable over NFC are left to NFC
            if (!nfcReady) {
                // Major firmware 8 and up uses the reader's own slot for the threshold; older
                // firmware uses 0 or 3 depending on getMode. All branches also need isAvailable
                // and wasScanned.
                if (r.firmwareMajor >= 8) {
                    if (r.isAvailable() && r.wasScanned) {
                        if (r.getLastSeenMs(ctxB) >= r.getThresholdMs(r.slot, r.getTapLimit())) {
                            ok = true;
                        }
                    }
                } else {
                    if (r.getMode() == 0) {
                        if (r.isAvailable() && r.wasScanned) {
                            if (r.getLastSeenMs(ctxB) >= r.getThresholdMs(0, r.getTapLimit())) {
                                ok = true;
                            }
                        }
                    } else {
                        if (r.isAvailable() && r.wasScanned) {
                            if (r.getLastSeenMs(ctxB) >= r.getThresholdMs(3, r.getTapLimit())) {
                                ok = true;
                            }
                        }
                    }
                }
            }

            if (!ok) continue;

            currentReader = (ReaderDevice) r;

            matches = arcBlue.getCardStore().findCardsForSite(r, false);

            boolean have = (matches != null && matches.size() > 0);

            // A clone is stored, so later scan updates to the list entry do not change the reader
            // handed to the controller.
            if (have) {
                ReaderDevice copy = r.clone();

                currentReader = copy;
                break;
            }
        }

        // Outcome order: 6 no reader passed, 1 firmware not ready, 10 same reader as last time
        // while scanEnabled is off, 50 no cards, 5 success. Only 5 ends the method; every other
        // code falls through to the next pass.
        int reason = -1;

        if (currentReader == null) {
            reason = 6;
            connecting = false;

        } else if (!isReaderReady()) {
            reason = 1;
            connecting = false;

        } else if (currentReader.getId().equals(lastReaderId) && !controller.scanEnabled) {
            reason = 10;
            connecting = false;

        } else {
            if (matches == null || matches.size() == 0) {
                reason = 50;
                connecting = false;

            } else {
                lastReaderId = currentReader.getId();
                controller.markBusy();
                pending = false;

                reason = 5;

                ErrorDisplay.show(context, matches, 2);
            }
        }

        // showErrorToast is throttled, so when several passes fail in one call, at most the first
        // visible toast appears.
        if (reason != 5) {
            if (reason != 85) {
                showErrorToast(reason);
            } else {
                return;
            }
        } else {
            return;
        }

        // Pass two: paired readers that want a tap, accepted only while their elapsed time is
        // within the tierA limit.
        connecting = true;
        currentReader = null;

        it = readers.iterator();

        List over = null;

        while (it.hasNext()) {
            ReaderDevice r = (ReaderDevice) it.next();

            if (r.isEligible() == false) continue;

            Context ctxC = context;

            boolean ok = false;

            if (r.isAvailable() && r.tapWanted) {
                if (r.paired) {
                    int age = r.getElapsedMs(ctxC);

                    byte tier = r.tierA;
                    int limit = 0;

                    // tierA 0..4 maps to 100..500 ms in steps of 100; any other tier leaves the
                    // limit at 0, so only an elapsed time of 0 ms or less passes.
                    if (tier == 0) {
                        limit = 100;
                    } else {
                        if (tier == 1) {
                            limit = 200;
                        } else {
                            if (tier == 2) {
                                limit = 300;
                            } else {
                                if (tier == 3) {
                                    limit = 400;
                                } else {
                                    if (tier == 4) limit = 500;
                                }
                            }
                        }
                    }

                    // Example: tierA 2 allows 300 ms, so a reader at 250 ms passes and one at 301
                    // ms is skipped.
                    if (age <= limit) {
                        ok = true;
                    }
                }
            }

            if (!ok) continue;

            currentReader = (ReaderDevice) r;

            over = arcBlue.getCardStore().findCardsForSite(r, true);

            if (over != null && over.size() > 0) {
                ReaderDevice copy = r.clone();

                currentReader = copy;
                break;
            }
        }

        reason = -1;

        if (currentReader == null) {
            reason = 6;
            connecting = false;

        } else if (!isReaderReady()) {
            reason = 1;
            connecting = false;

        } else if (currentReader.getId().equals(lastReaderId) && !controller.scanEnabled) {
            reason = 10;
            connecting = false;

        } else {
            if (over != null && over.size() != 0) {
                lastReaderId = currentReader.getId();
                controller.markBusy();
                pending = false;
                reason = 5;

                ErrorDisplay.show(context, over, 3);
            } else {
                reason = 50;
                connecting = false;
            }
        }

        if (reason != 5) {
            if (reason != 85) {
                showErrorToast(reason);
            } else {
                return;
            }
        } else {
            return;
        }

        connecting = true;
        currentReader = null;

        over = null;

        Iterator it2 = readers.iterator();

        while (it2.hasNext()) {
            ReaderDevice r = (ReaderDevice) it2.next();

            if (r.isEligible() == false) continue;

            Context ctxD = r.context;

            boolean ok = false;

            // Pass three: readers with allowFallback, using tierD limits of 300, 500 or 1000 ms
            // for tiers 0..2 and 0 ms otherwise; the ErrorDisplay tag 4 marks this pass.
            if (r.isAvailable() && r.allowFallback) {
                int age = r.getElapsedMs(ctxD);

                byte tier = r.tierD;
                int limit = 0;

                if (tier == 0) {
                    limit = 300;
                } else {
                    if (tier == 1) {
                        limit = 500;
                    } else {
                        if (tier == 2) limit = 1000;
                    }
                }

                if (age <= limit) {
                    ok = true;
                }
            }

            if (!ok) continue;

            currentReader = (ReaderDevice) r;

            over = arcBlue.getCardStore().findCardsForSite(r, true);

            if (over != null && over.size() > 0) {
                ReaderDevice copy = r.clone();

                currentReader = copy;
                break;
            }
        }

        reason = -1;

        if (currentReader == null) {
            reason = 6;
            connecting = false;

        } else if (!isReaderReady()) {
            reason = 1;
            connecting = false;

        } else if (currentReader.getId().equals(lastReaderId) && !controller.scanEnabled) {
            reason = 10;
            connecting = false;

        } else {
            if (over == null || over.size() == 0) {
                reason = 50;
                connecting = false;

            } else {
                lastReaderId = currentReader.getId();
                controller.markBusy();
                pending = false;

                reason = 5;

                ErrorDisplay.show(context, over, 4);
            }
        }

        if (reason != 5) {
            if (reason != 85) {
                showErrorToast(reason);
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Returns a clone of the first eligible reader that matches the card and is fresh enough, or
     * null. currentReader is cleared as a side effect and never set here.
     */
    public ReaderDevice findReaderFor(Vcard card, byte reqId) {
        currentReader = null;

        Iterator it = readers.iterator();

        while (it.hasNext()) {
            ReaderDevice r = (ReaderDevice) it.next();

            if (r.isEligible() == false) continue;

            boolean match = r.matchesCard(card);

            if (match == false) continue;

            byte id = reqId;
            // reqId -1 means any reader id: the reader's own id is used, so the id comparison
            // below always succeeds.
            if (reqId == -1) id = r.readerId;

            Context ctx = r.context;

            boolean ok = false;

            if (r.isAvailable() && r.bleReady) {
                if (r.readerId == id) {
                    int age = r.getElapsedMs(ctx);

                    // tierC 0..3 maps to 500, 1000, 2000 and 9999 ms; any other tier gives 0 ms.
                    byte tier = r.tierC;
                    int limit = 0;

                    if (tier == 0) {
                        limit = 500;
                    } else {
                        if (tier == 1) {
                            limit = 1000;
                        } else {
                            if (tier == 2) {
                                limit = 2000;
                            } else {
                                if (tier == 3) {
                                    limit = 9999;
                                }
                            }
                        }
                    }

                    if (age <= limit) {
                        ok = true;
                    }
                }
            }

            // forceAllow accepts a reader that failed availability, bleReady, id or age.
            if (!ok && !r.forceAllow) continue;

            ReaderDevice hit = r.clone();

            return hit;
        }

        return null;
    }

    /**
     * Shares no window with showErrorToast: visitor refusals 81 to 84 have their own 2-second
     * throttle.
     */
    public void notifyFailure(int source, int errorType) {
        long gap = System.currentTimeMillis() - 2000;

        if (gap < lastRevokeToastTime)
            return;

        switch (errorType) {

            case 81:
                Context ctxB = context;

                String msgB = ctxB.getResources().getString(R.string.toast_revoke_defunct);
                Toast.makeText(ctxB, msgB, Toast.LENGTH_SHORT).show();

                lastRevokeToastTime = System.currentTimeMillis();
                break;

            case 82:
                Context ctxA = context;

                String msgA = ctxA.getResources().getString(R.string.toast_card_inactive);
                Toast.makeText(ctxA, msgA, Toast.LENGTH_SHORT).show();

                lastRevokeToastTime = System.currentTimeMillis();
                break;

            case 83:
                Context ctxC = context;

                String msgC = ctxC.getResources().getString(R.string.toast_cards_inactive);
                Toast.makeText(ctxC, msgC, Toast.LENGTH_SHORT).show();

                lastRevokeToastTime = System.currentTimeMillis();
                break;

            case 84:
                Context ctxD = context;

                String msgD = ctxD.getResources().getString(R.string.toast_no_internet_visitor);
                Toast.makeText(ctxD, msgD, Toast.LENGTH_SHORT).show();

                lastRevokeToastTime = System.currentTimeMillis();
                break;
        }

        // Runs only when the throttle did not return early, so a suppressed toast also leaves
        // TaptapService.disconnected unchanged for source 5.
        if (source == 5) {
            TaptapService.disconnected = false;
        }
    }

    /**
     * Return codes: 8 Bluetooth not available, 9 adapter off or missing, 13 service disabled, 14
     * no LE scanner, 19 already scanning, 0 started. Only 0 sets scanning and pending.
     */
    public int startScan() {
        if (!BluetoothSupport.isBluetoothAvailable(context)) {
            return 8;
        }

        BluetoothAdapter ad = bluetoothAdapter;
        boolean enabled = (ad != null ? ad.isEnabled() : false);

        if (!enabled) return 9;

        if (!arcBlue.isServiceEnabled()) return 13;

        // getBluetoothLeScanner returns null while Bluetooth is off, so a missing scanner is
        // looked up again on each start.
        if (leScanner == null || bluetoothAdapter == null) initBluetooth();

        BluetoothLeScanner scanner = leScanner;
        if (scanner == null || bluetoothAdapter == null) {
            return 14;
        }

        if (scanning) return 19;

        ScanSettings.Builder b = new ScanSettings.Builder();
        b.setScanMode(scanMode);
        ScanSettings settings = b.build();

        // Uses the filters built in initBluetooth and the current scanMode; results go to
        // scanCallback.
        leScanner.startScan(scanFilters, settings, scanCallback);

        scanning = true;
        pending = true;

        return 0;
    }

    public void stopScan() {
        // Both flags are cleared first, even when Bluetooth is off and the platform stopScan call
        // is skipped.
        scanning = false;
        pending = false;

        if (BluetoothSupport.isBluetoothAvailable(context)) {
            boolean enabled = false;
            BluetoothAdapter ad = bluetoothAdapter;
            if (ad != null) enabled = ad.isEnabled();

            if (enabled) {
                if (leScanner == null || bluetoothAdapter == null) {
                    initBluetooth();
                }

                BluetoothLeScanner scanner = leScanner;
                if (scanner != null && bluetoothAdapter != null) {
                    try {
                        scanner.stopScan(scanCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Return codes: 12 not scanning or adapter off, 7 no readers, 18 controller connecting or
     * busy, 10 retries off or ArcBlue disabled, 15 security check reports tampering, 0 ready for a
     * selection attempt. The first matching check wins.
     */
    public int getScanState() {
        boolean scanning = false;
        BluetoothAdapter ad = bluetoothAdapter;

        if (ad != null) {
            if (ad.isEnabled()) {
                if (this.scanning) scanning = true;
            }
        }

        if (scanning == false) {
            return 12;
        }

        if (readers.size() == 0) {
            return 7;
        }

        // Checked before retryEnabled, so a busy controller always reports 18.
        if (controller.connectRequested || controller.busy) {
            return 18;
        }

        if (!controller.retryEnabled) {
            return 10;
        }

        if (!ArcBlue.enabled) {
            return 10;
        }

        TaptapService srv = TaptapService.getInstance();
        if (srv != null && srv.securityChecker.tampered) {
            return 15;
        }

        return 0;
    }

    /**
     * Returns the matching cards of the first eligible reader that passes, and stores its clone in
     * currentReader; returns null with currentReader null if no reader has cards.
     */
    public List findReaderWithCards() {
        currentReader = null;

        Iterator it = readers.iterator();

        while (it.hasNext()) {
            ReaderDevice r = (ReaderDevice) it.next();

            if (r.isEligible() == false) continue;

            Context ctx = context;
            boolean ok = false;

            if (r.isAvailable() && r.allowRemote) {
                int age = r.getElapsedMs(ctx);

                byte tier = r.tierB;
                int limit = 0;

                if (tier == 0) {
                    limit = 300;
                } else {
                    if (tier == 1) {
                        limit = 500;
                    } else {
                        if (tier == 2) {
                            limit = 1000;
                        } else {
                            if (tier == 3) {
                                limit = 1500;
                            }
                        }
                    }
                }

                // Age alone is not enough: AppSettings.allowAutoTap must also be on, unless
                // forceAllow bypasses both checks.
                boolean enabled = AppSettings.allowAutoTap;

                if (age <= limit && enabled) {
                    ok = true;
                }
            }

            if (!ok && !r.forceAllow) continue;

            List matches = arcBlue.getCardStore().findCardsForSite(r, true);

            // Unlike onDeviceFound, a reader without cards is skipped without touching
            // currentReader.
            if (matches == null || matches.size() <= 0) continue;

            ReaderDevice copy = r.clone();
            currentReader = copy;

            return matches;
        }

        return null;
    }

    /**
     * Builds the scan filters only when leScanner is missing, so a successful setup is not
     * repeated.
     */
    public void initBluetooth() {
        BluetoothAdapter ad = bluetoothAdapter;
        if (ad == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();

            ScanSettings.Builder b = new ScanSettings.Builder();
            b.setScanMode(scanMode);
            b.build();

            scanFilters = new ArrayList();

            // One filter with both a device name and a service UUID; Android matches a ScanFilter
            // only when every criterion set on it matches.
            ScanFilter.Builder fb = new ScanFilter.Builder();
            fb.setDeviceName("ARCblue");
            fb.setServiceUuid(ParcelUuid.fromString("00005301-0000-1000-8000-00805f9b34fb"));

            scanFilters.add(fb.build());
        }
    }

    /**
     * Requires currentReader to be non-null. Major and minor are checked separately: types 2 and 3
     * need major at least 5 and minor at least 1, type 4 major at least 12 and minor at least 1,
     * and any other type is refused. Example: firmware 6.0 is refused because its minor is 0.
     */
    public boolean isReaderReady() {
        int rt = currentReader.getReaderType();

        if (rt == 2) {
            ReaderDevice cur = currentReader;

            return cur.firmwareMajor >= 5 && cur.firmwareMinor >= 1;
        }

        if (currentReader.getReaderType() == 3) {
            ReaderDevice cur = currentReader;

            return cur.firmwareMajor >= 5 && cur.firmwareMinor >= 1;
        }

        if (currentReader.getReaderType() == 4) {
            ReaderDevice cur = currentReader;

            if (cur.firmwareMajor >= 12 && cur.firmwareMinor >= 1) return true;
        }

        return false;
    }
}
