/*
 * Emulates an NFC card for a reader and answers its command APDUs from stored credential cards,
 * but only while the device is secured and the Bluetooth side is connected and enabled. A reader
 * goes through SELECT, a site query (0x6C), a card choice that returns an encrypted challenge
 * (0xA0), a MAC-checked reply, and a tap frame (0x6D). The instance fields carry the chosen card,
 * the channel keys and the pending result from one APDU to the next. onDeactivated then turns the
 * pending flags into a success or failure signal, and onDestroy wipes the channel secrets.
 */
package com.evrivo.developmentkit;

import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.emoji2.text.k_2;

import ui.ErrorDisplay;

import util.ByteUtils;

import app.auth.AppSettings;
import app.auth.AuthenticationNotifier;
import app.auth.BluetoothSupport;
import app.auth.CryptoUtil;
import app.auth.SecureChannel;
import app.auth.VcardDatabase;

import history.AccessHistory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import timing.SessionTimer;

public final class NFCService extends HostApduService {
    /**
     * Highest phase reached in the exchange: 1 SELECT, 2 site query, 3 card choice, 4 MAC reply;
     * onDeactivated reports a failure only when this is 4. It is static, so it is shared by every
     * instance of the service.
     */
    public static int commandStep = 0;
    public ArrayList<Vcard> vcards;
    public SecureChannel cardSession;
    public SessionTimer timer;
    public VcardDatabase vcardStore;
    public ArcBlue arcBlue;
    public Handler handler;
    public k_2 resetRunnable;
    public boolean tagLoaded = false;
    /**
     * Set when a tap frame is returned; on the next link loss it triggers the success signal and
     * the history record.
     */
    public boolean responsePending = false;
    /**
     * Set only when the MAC check fails on the card whose index equals the list size, so a failure
     * is signalled only for the last card offered.
     */
    public boolean pendingFailure = false;
    public boolean lastRecord = false;
    /**
     * After a challenge is sent, the next APDU other than a matching SELECT is treated as the MAC
     * reply, whatever its first byte.
     */
    public boolean awaitingAuth = false;
    public int selectedIndex = 0;
    /**
     * Static time of the last not-secured toast, so that the toast is shown at most once every
     * 2000 ms.
     */
    public static long lastToastTime = 0;

    static {
        new X500Principal("CN=Android Debug,O=Android,C=US");
    }

    public NFCService() {
        this.handler = new Handler();
        this.resetRunnable = new k_2(this, 5);
    }

    /**
     * The index is 1-based, so 1 picks element 0. The card's decrypted data becomes the channel's
     * serverName, which the 0xA0 path then parses as hex key material. The 16-bit value from APDU
     * bytes 1 and 2 becomes the receive counter.
     */
    public final void selectVcard(byte valueForSIO, int step) {
        this.selectedIndex = valueForSIO - 1;
        this.cardSession.serverName = this.vcards.get(this.selectedIndex).getDecryptedDataIf(true);
        this.cardSession.recvCounter = step;
    }

    /**
     * Status 0 plays a 200 ms tone and signals success; 174 (0xAE, the byte returned for a failed
     * MAC) plays a 750 ms tone, signals failure and shows the invalid-key toast. Any other value
     * does nothing.
     */
    public final void handleStatus(int status) {
        if (status == 0) {
            new ToneGenerator(4, 50).startTone(93, 200);
            BluetoothSupport.signalSuccess(this, 1000);
        } else if (status == 174) {
            new ToneGenerator(4, 50).startTone(93, 750);
            BluetoothSupport.signalFailure(this);
            ByteUtils.showMessage(this, getResources().getString(R.string.toast_invalid_key));
        }
    }

    /**
     * Returns 0 when visitor cards may be offered and 81 when they may not. 81 is returned at once
     * under restriction. Otherwise 0 is returned if the time source is judged reliable. Failing
     * both, 0 is returned only if the stored last-auth time is within one hour (3600000 ms) of
     * now.
     */
    public final int checkClock() {
        if (AppSettings.isRestricted(this)) {
            return 81;
        }
        if (ByteUtils.isTimeReliable(this, 380)) {
            return 0;
        }
        String now = ByteUtils.currentTimestamp();
        SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, 0);
        // The stored timestamp is cut to 23 characters and given an explicit zero offset. For
        // example, the default becomes "1970-01-01T00:00:00.000+0000", so with no saved auth the
        // gap far exceeds an hour and 81 is returned.
        String lastAuth = prefs.getString(AppSettings.KEY_LAST_AUTH, "1970-01-01T00:00:00.0000000Z").substring(0, 23) + "+0000";
        if (ByteUtils.millisBetween(lastAuth, now) > 3600000) {
            return 81;
        }
        return 0;
    }

    /**
     * Root is assumed if the build tags contain test-keys, if any listed su path exists, or if
     * "which su" prints a line. On root it shows error 56, stops TaptapService and kills this
     * process, so the caller never resumes.
     */
    public final void checkRooted() {
        boolean rooted = false;
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            rooted = true;
        }
        if (!rooted) {
            String[] suSearchDirectories = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
            boolean found = false;
            for (String directory : suSearchDirectories) {
                File file = new File(directory);
                if (file.exists()) {
                    found = true;
                }
            }
            if (found) {
                rooted = true;
            } else {
                Process process = null;
                BufferedReader bufferedReader = null;
                try {
                    // Reached only when the first two checks found nothing. Any failure to run the
                    // command leaves rooted false, and the process and reader are released in
                    // every branch.
                    process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    if (bufferedReader.readLine() != null) {
                        process.destroy();
                        try {
                            bufferedReader.close();
                        } catch (IOException ignored) {
                        }
                        rooted = true;
                    } else {
                        process.destroy();
                        try {
                            bufferedReader.close();
                        } catch (IOException ignored) {
                        }
                    }
                } catch (Throwable error) {
                    if (process != null) {
                        process.destroy();
                    }
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        if (rooted) {
            ErrorDisplay.show(this, 56);
            TaptapService.stopService();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        this.cardSession = new SecureChannel(this);
        if (this.arcBlue == null) {
            this.arcBlue = ArcBlue.getInstance(this);
        }
        this.timer = new SessionTimer();
        // The timer's start time is set when the service is created, not per exchange.
        this.timer.startTime = System.currentTimeMillis();
    }

    @Override // android.nfc.cardemulation.HostApduService
    public void onDeactivated(int reason) {
        this.timer.getClass();

        // Link lost after a successful credential exchange
        if (reason == DEACTIVATION_LINK_LOSS && responsePending) {
            handleStatus(0);
            AccessHistory.record(this, vcards.get(this.selectedIndex), 0);
            ArcBlue.enabled = false;
            // Bluetooth handling is disabled and the reset runnable re-arms it after 5 seconds,
            // which throttles repeated taps.
            handler.postDelayed(resetRunnable, 5000);
            responsePending = false;
            String name = vcards.get(selectedIndex).getNameASCII();
            // Posts the notifier on the main looper with the card's name, separate from the
            // service's own handler.
            new Handler(getMainLooper()).postDelayed(new AuthenticationNotifier(name, -99), 1);
            // Link lost after a failed authentication on the last card
        } else if (reason == DEACTIVATION_LINK_LOSS && pendingFailure && commandStep == 4) {
            handleStatus(0xae);
            ArcBlue.enabled = false;
            handler.postDelayed(resetRunnable, 5000);
            pendingFailure = false;
        }

        // Cleared on every deactivation, so last-card tracking never carries over to the next tap.
        lastRecord = false;
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        SecureChannel session = this.cardSession;
        ByteUtils.wipeString(session.serverName);
        ByteUtils.wipe(session.sessionKey);
        ByteUtils.wipe(session.encryptionKey);
        ByteUtils.wipe(session.macKey);
        ByteUtils.wipe(session.readerNonce);
        ByteUtils.wipe(session.challenge);
        ByteUtils.wipe(session.responseNonce);
        // Each secret field is wiped in place before the context reference is dropped, since the
        // channel object may outlive the service.
        session.context = null;
    }

    @Override // android.nfc.cardemulation.HostApduService
    public byte[] processCommandApdu(byte[] data, Bundle extras) {
        // All six gate conditions must hold before any command is parsed. If the device is not
        // secured, a throttled toast is shown, and every refused APDU receives the fixed nine-byte
        // reply at the end.
        boolean phoneSecured = ByteUtils.isDeviceSecure(this);
        if (phoneSecured && !this.arcBlue.isSecurityReady() && !this.arcBlue.isSecurityLocked()
                && ArcBlue.enabled && this.arcBlue.controller.state.connected && AppSettings.isNfcEnabled(this)) {
            try {
                boolean selectMobileId = false;
                // A command starting 00 A4 marks phase 1 whatever it selects. Only the exact
                // 5-byte header followed by the 16-byte AID starting at offset 5 counts as a
                // match. A non-matching SELECT falls through to the checks below.
                if (data.length >= 2 && data[0] == 0 && data[1] == -92) {
                    commandStep = 1;
                    selectMobileId = ByteUtils.bytesToHex(ByteUtils.subArray(data, 0, 5)).equalsIgnoreCase("00A4040010") && ByteUtils.bytesToHex(ByteUtils.subArray(data, 5, 16)).equalsIgnoreCase("F051BC535469644D6F62696C652D4944");
                }
                // SELECT by AID: answer with the 7-byte serial followed by 90 00
                if (selectMobileId) {
                    byte[] rxSubstitute = new byte[9];
                    byte[] snBytes = ByteUtils.hexToBytes(AppSettings.getSerialNumber(this));
                    // Exactly seven serial bytes are copied, so the stored serial number must
                    // decode to at least seven bytes.
                    System.arraycopy(snBytes, 0, rxSubstitute, 0, 7);
                    rxSubstitute[7] = -112;
                    rxSubstitute[8] = 0;
                    return rxSubstitute;
                }
                if (this.awaitingAuth) {
                    commandStep = 4;
                    this.awaitingAuth = false;
                    // A failed MAC returns the single byte 0xAE and leaves awaitingAuth cleared,
                    // so the reader must restart from a card choice.
                    if (!this.cardSession.verifyMac(data)) {
                        if (this.lastRecord) {
                            this.pendingFailure = true;
                        }
                        return new byte[]{-82};
                    }
                    this.cardSession.deriveSessionKeys();
                    SecureChannel session = this.cardSession;
                    byte[] keyFrame = new byte[32];
                    byte[] response = new byte[33];
                    // The 32-byte key frame is a fresh 16-byte response nonce, kept on the
                    // session, followed by the reader nonce. It fills two 16-byte blocks exactly,
                    // which is why no padding is used; the reply is 0x00 plus the 32 encrypted
                    // bytes.
                    System.arraycopy(session.responseNonce = ByteUtils.randomBytes(), 0, keyFrame, 0, 16);
                    System.arraycopy(session.readerNonce, 0, keyFrame, 16, 16);
                    byte[] encrypted = CryptoUtil.encrypt(session.sessionKey, keyFrame, session.algorithm, "/NoPadding");
                    response[0] = 0;
                    System.arraycopy(encrypted, 0, response, 1, 32);
                    return response;
                }
                if (data[0] == -96) {
                    commandStep = 3;
                    // The card-choice command must be exactly four bytes: a 0xA0 opcode, two
                    // site-code bytes and a 1-based card number. A wrong length returns 0x7E.
                    if (data.length != 4) {
                        return new byte[]{126};
                    }
                    // This compares against the list loaded by the site query, before any reload
                    // for the default site below.
                    if (data[3] == this.vcards.size()) {
                        this.lastRecord = true;
                    }
                    this.awaitingAuth = true;
                    String receivedSiteCode = ByteUtils.bytesToHex(ByteUtils.subArray(data, 1, 2)).toUpperCase();
                    // For the default site, the card list is reloaded for that site and card 1 is
                    // used whatever card number was sent. Otherwise an empty list returns 0x0C,
                    // and a number outside 1..size returns 0x7E and cancels the wait for
                    // authentication.
                    if (receivedSiteCode.equals(Vcard.defaultSiteCode)) {
                        this.tagLoaded = true;
                        this.vcards = (ArrayList) this.vcardStore.getCardsForSite(Vcard.defaultSiteCode);
                        // The counter is the two site bytes read big-endian. For example, bytes
                        // 0x12 and 0x34 give 0x1234 = 4660.
                        selectVcard((byte) 1, (data[1] & 255) << 8 | (data[2] & 255));
                    } else if (this.vcards.size() < 1) {
                        return new byte[]{0xc};
                    } else if (data[3] < 1 || data[3] > this.vcards.size()) {
                        this.awaitingAuth = false;
                        return new byte[]{126};
                    } else {
                        selectVcard(data[3], (data[1] & 255) << 8 | (data[2] & 255));
                    }
                    // The root check runs after a card is chosen but before any key material is
                    // derived from it.
                    checkRooted();
                    SecureChannel session = this.cardSession;
                    session.sendCounter = 0;
                    byte[] serial = ByteUtils.hexToBytes(AppSettings.getSerialNumber(session.context));
                    // The diversifier is 0x01 followed by the seven serial bytes, and the session
                    // key is derived from the card data decoded as hex. The send counter is reset
                    // for the new exchange.
                    byte[] diversifier = new byte[serial.length + 1];
                    diversifier[0] = 1;
                    System.arraycopy(serial, 0, diversifier, 1, 7);
                    session.sessionKey = BluetoothSupport.deriveKey(ByteUtils.hexToBytes(session.serverName), diversifier);
                    byte[] challengeFrame = new byte[17];
                    // The random challenge is kept on the session for the later MAC check. It is
                    // encrypted as one block and sent after a leading 0xFF byte, making a 17-byte
                    // reply.
                    byte[] challenge = session.challenge = ByteUtils.randomBytes();
                    byte[] encrypted = CryptoUtil.encryptBlock(session.sessionKey, challenge);
                    challengeFrame[0] = -1;
                    System.arraycopy(encrypted, 0, challengeFrame, 1, 16);
                    return challengeFrame;
                } else if (data[0] == 108) {
                    commandStep = 2;
                    if (data.length != 4) {
                        return new byte[]{126};
                    }
                    // Card number 1 is refused with a single 0x6C byte while the reader is locked.
                    if (data[3] == 1 && ByteUtils.isReaderLocked(this)) {
                        return new byte[]{108};
                    }
                    // Loads the cards for the two-byte site code. The reply 00 n gives the count
                    // left after filtering visitor cards. When checkClock allows visitors, only
                    // visitor cards in state 0 are dropped; otherwise all visitor cards are
                    // dropped. With no visitor cards the list is left unchanged.
                    this.vcardStore = this.arcBlue.getCardStore();
                    List<Vcard> myCards = this.vcardStore.getCardsForSite(ByteUtils.bytesToHex(ByteUtils.subArray(data, 1, 2)));
                    this.vcards = (ArrayList) myCards;
                    boolean hasVisitorCard = false;
                    Iterator<Vcard> it = myCards.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        if (it.next().isVisitor()) {
                            hasVisitorCard = true;
                            break;
                        }
                    }
                    if (hasVisitorCard) {
                        if (checkClock() == 0) {
                            Iterator<Vcard> it2 = this.vcards.iterator();
                            while (it2.hasNext()) {
                                Vcard thisCard = it2.next();
                                if (thisCard.isVisitor() && thisCard.getState() == 0) {
                                    it2.remove();
                                }
                            }
                        } else {
                            Iterator<Vcard> it3 = this.vcards.iterator();
                            while (it3.hasNext()) {
                                Vcard thisCard2 = it3.next();
                                if (thisCard2.isVisitor()) {
                                    it3.remove();
                                }
                            }
                        }
                    }
                    // The count is cast to a byte, so lists above 127 show as negative and above
                    // 255 wrap around.
                    return new byte[]{0, (byte) this.vcards.size()};
                } else if (data[0] == 109) {
                    if (data.length != 5) {
                        return new byte[]{126};
                    }
                    // When the default site was loaded, the data of the first CSN or CSN-plus card
                    // in the whole store is tried first. If that frame is the 0x7E error, the
                    // selected card's data is used instead.
                    if (this.tagLoaded) {
                        String userHash = "";
                        SecureChannel channel = this.cardSession;
                        List<Vcard> keyCards = this.vcardStore.getCards();
                        if (keyCards != null && keyCards.size() > 0) {
                            Iterator<Vcard> it4 = keyCards.iterator();
                            while (true) {
                                if (!it4.hasNext()) {
                                    break;
                                }
                                Vcard startCard = it4.next();
                                if (startCard.isCSN() || startCard.isCSNplus()) {
                                    userHash = startCard.getDataBytesOnly();
                                    break;
                                }
                            }
                        }
                        byte[] tagTapResponse = channel.buildFrame(data, userHash);
                        // A reply equal to the single byte 0x7E is treated as a failed build. It
                        // is not sent and does not set responsePending.
                        if (!Arrays.equals(tagTapResponse, new byte[]{126})) {
                            this.responsePending = true;
                            return tagTapResponse;
                        }
                    }
                    String userHash2 = this.vcards.get(this.selectedIndex).getDataBytesOnly();
                    byte[] tapResponse = this.cardSession.buildFrame(data, userHash2);
                    if (!Arrays.equals(tapResponse, new byte[]{126})) {
                        this.responsePending = true;
                        return tapResponse;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on any exception, an unmatched opcode or a 0x6D command whose frame could
            // not be built. Android treats null as no reply yet.
            return null;
        } else if (!phoneSecured && System.currentTimeMillis() >= lastToastTime + 2000L) {
            lastToastTime = System.currentTimeMillis();
            Toast.makeText(this, getResources().getString(R.string.toast_phone_not_secured), 0).show();
        }
        // Seven zero bytes followed by 0x69 0x85, the same nine-byte shape as the SELECT reply.
        byte[] unsecuredResponse = new byte[9];
        unsecuredResponse[7] = 105;
        unsecuredResponse[8] = -123;
        return unsecuredResponse;
    }
}
