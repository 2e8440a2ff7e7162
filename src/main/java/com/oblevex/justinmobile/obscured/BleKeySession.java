/*
 * A mobile-key session over a BLE link: open stores the key, registers a Bluetooth state receiver
 * and turns on notifications for one characteristic. processKeyTag reads the result tag from the
 * key and reports through the callback either the parsed status or an error code. restoreSession
 * uses the base class state flags to decide whether to tear down and report. Only non-rw keys and
 * the single version "0200" are supported.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Pair;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import bluetooth.BluetoothStateReceiver;

import java.util.List;
import java.util.UUID;

public class BleKeySession extends BaseBleSession implements JsonCarrier, DeviceRegistry {
    public final KeyResultCallback callback;
    public final CompletionRunnable logger = ImportFirmwareRunnable.getLogger(BleKeySession.class);
    public ActiveSession responseHandler;
    /**
     * Error reported when the key tag holds no status. It defaults to 400 and can be changed with
     * setErrorCode.
     */
    public int errorCode = 400;

    public BleKeySession(final Context context, final JustinBleService justinBleService, final KeyResultCallback callback, final SessionEventListener listener) {
        super(context, justinBleService, listener);
        this.callback = callback;
    }

    @Override
    public void processKeyTag() {
        // The result is taken from the tag that the RESULT_TAG challenge selects on the current
        // key, so open must have set the key first.
        final byte[] value = this.key.getKeyTag(new ChallengeFactory(ChallengeFactory.RESULT_TAG)).getValue();
        final KeyStatus status = new KeyStatus(value);
        if (status.getStatus() != null) {
            final OpResult.Group group = OpResult.getGroup(status.getStatus());
            // A status outside the accepted and rejected groups is mapped to an error with no
            // retry: 1 gives 414, 5 gives 402 and any other value gives 400. Accepted and rejected
            // statuses are passed to the callback as they are.
            if (group != OpResult.Group.ACCEPTED && group != OpResult.Group.REJECTED) {
                switch (status.getStatus()) {
                    case 1: {
                        this.callback.notifyResult(new JustinException(414), false);
                        break;
                    }
                    case 5: {
                        this.callback.notifyResult(new JustinException(402), false);
                        break;
                    }
                    default: {
                        this.callback.notifyResult(new JustinException(400), false);
                        break;
                    }
                }
                return;
            }
            this.callback.notifyResult(status);
        } else {
            // Only this missing-status path asks shouldRetry whether the caller may try again.
            this.callback.notifyResult(new JustinException(this.errorCode), this.shouldRetry());
        }
    }

    @Override
    public void restoreSession() {
        super.restoreSession();
        if (this.sessionState.isRestorable()) {
            this.resetSession();
        }
    }

    /**
     * The order matters: the result is reported after the session is cleared but before the state
     * is marked inactive and not restorable, so a second restore does not report it again.
     */
    public final void resetSession() {
        this.responseHandler = null;
        this.clearSession();
        this.processKeyTag();
        this.sessionState.setActive(false);
        this.sessionState.setRestorable(false);
    }

    @Override
    public String[] getSupportedVersions() {
        return new String[]{"0200"};
    }

    @Override
    public void open(final MobileKey key) {
        this.key = key;
        this.keySet = true;
        this.responseHandler = new ActiveSession(this, this);
        this.clearSession();
        // The receiver is created once and kept, but it is registered again on every open.
        if (this.receiver == null) {
            this.receiver = new BluetoothStateReceiver(this, 11);
        }
        this.context.registerReceiver(this.receiver, RemoveCredentialsTask.createFilter());
        final Optional<List<BluetoothGattService>> fromNullable2;
        final Optional<List<BluetoothGattService>> fromNullable = fromNullable2 = Optional.fromNullable((List<BluetoothGattService>)this.service.getSupportedGattServices());
        // Notifications are enabled only on the characteristic of the first supported GATT
        // service. If no services are reported, nothing is enabled.
        if (fromNullable2.isPresent() && fromNullable.get().size() >= 1) {
            this.service.enableCharacteristicNotification(fromNullable.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")), true);
        }
    }

    @Override
    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public MobileKey getKey() {
        return key;
    }

    @Override
    public Pair<MobileKey, Boolean> getRwKey(final String s) {
        throw new UnsupportedOperationException("This version only supports non rw keys");
    }
}
