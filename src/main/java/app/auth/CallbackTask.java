/*
 * Runnable that carries one deferred action chosen by an integer mode, so Bluetooth and
 * camera-view work can be handed to whatever thread or handler runs it. Modes 0 to 2 act on
 * Bluetooth objects: a retried characteristic read, turning a scan result into a listener
 * notification, and a descriptor write that reports failure to its connection. Every other mode
 * dispatches a React Native camera error event for a view. The generic target, payload and context
 * fields are cast inside run according to the mode, so each constructor call must pass objects of
 * the types that mode expects.
 */
package app.auth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.brivono.fs.trframework.UUBluetoothScanner$Listener;
import com.brivono.fs.trframework.DeviceScanner;
import com.brivono.fs.trframework.BrokerDevice;
import com.brivono.fs.trframework.GattConnection;
import com.brivono.fs.trframework.AdvertisementParser;
import x9.ScanStatus;

import java.util.Objects;

import org.reactnative.barcodedetector.RNBarcodeDetector;
import org.reactnative.camera.events.BarcodeDetectionErrorEvent;
import org.reactnative.camera.events.CameraMountErrorEvent;
import org.reactnative.camera.events.FaceDetectionErrorEvent;
import org.reactnative.facedetector.RNFaceDetector;

public final class CallbackTask implements Runnable {
    /**
     * Selects the branch in run; 0, 1, 2, 3 and 4 have their own cases, and every other value, 5
     * included, falls to the face-detection error event.
     */
    public final int taskType;
    /**
     * Object acted on: a BluetoothGatt, ScanResult or BluetoothGattDescriptor for modes 0 to 2,
     * the camera ViewGroup otherwise; a wrong type fails with ClassCastException in run.
     */
    public final Object target;
    public final Object payload;
    /**
     * Owner whose helpers run calls: GattSessionController, DeviceScanner or GattConnection for
     * the Bluetooth modes, the ReactContext for event dispatch.
     */
    public final Object context;

    /**
     * Usada para despachar eventos de erro da câmera (modos 3 a 5).
     */
    public CallbackTask(ViewGroup view, Object payload,
                        ReactContext reactContext, int mode) {
        taskType = mode;
        target = view;
        this.payload = payload;
        context = reactContext;
    }

    @Override
    public void run() {
        boolean success;
        switch (taskType) {
            case 0:
                success = false;
                // Tries the read at most three times; pause(0) runs after every rejected attempt,
                // the third included, and the loop stops at the first accepted read.
                for (int i = 0; i < 3; i++) {
                    if (((BluetoothGatt) target).readCharacteristic((BluetoothGattCharacteristic)
                            payload)) {
                        success = true;
                        break;
                    }
                    ((GattSessionController) context).pause(0);
                }
                // All three reads were rejected, so the session is reset instead of waiting for a
                // read callback.
                if (!success) {
                    GattSessionController.resetSession(((GattSessionController) context),
                            ((BluetoothGatt) target), false);
                }
                break;
            case 1:
                AdvertisementParser parser = ((DeviceScanner) context).parser;
                BluetoothDevice device = ((ScanResult) target).getDevice();
                int rssi = ((ScanResult) target).getRssi();
                ScanResult result = (ScanResult) target;
                ScanRecord scanRecord;
                byte[] bytes;
                // A missing scan record passes null bytes to the parser rather than dropping the
                // result.
                if (result != null && (scanRecord = result.getScanRecord()) != null) {
                    bytes = scanRecord.getBytes();
                } else {
                    bytes = null;
                }
                BrokerDevice brokerDevice = parser.parseAdvertisement(device, rssi, bytes);
                // The listener held in payload is notified only when shouldNotify accepts the
                // parsed device.
                if (DeviceScanner.shouldNotify(((DeviceScanner) context), brokerDevice)) {
                    DeviceScanner.notifyListener(((DeviceScanner) context), brokerDevice, ((UUBluetoothScanner$Listener)
                            payload));
                }
                break;
            case 2:
                // Without an open gatt the write is completed at once with a not-connected status.
                if (((GattConnection) context).gatt == null) {
                    GattConnection.completeDescriptorWrite(((GattConnection) context),
                            ((BluetoothGattDescriptor) target), ScanStatus.notConnected());
                } else {
                    ((BluetoothGattDescriptor) target).setValue((byte[]) payload);
                    boolean ok = ((GattConnection) context).gatt.writeDescriptor
                            ((BluetoothGattDescriptor) target);
                    // Only a rejected write is completed here; an accepted one gets no completion
                    // from this method.
                    if (!ok) {
                        GattConnection.completeDescriptorWrite(((GattConnection) context),
                                ((BluetoothGattDescriptor) target), ScanStatus.operationFailed("writeDescriptor"));
                    }
                }
                break;
            case 3:
                // The event carries the view's id so React Native routes it to that camera view.
                BarcodeDetectionErrorEvent barcodeEvent = BarcodeDetectionErrorEvent.obtain(((ViewGroup) target).getId(),
                        (RNBarcodeDetector)
                                payload);
                ((ReactContext) context).getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(barcodeEvent);
                break;
            case 4:
                CameraMountErrorEvent mountEvent = CameraMountErrorEvent.obtain(((ViewGroup) target).getId(), ((String) payload));
                ((ReactContext) context).getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(mountEvent);
                break;
            // Reached by mode 5 and by any value without its own case.
            default:
                FaceDetectionErrorEvent faceEvent =
                        FaceDetectionErrorEvent.obtain(((ViewGroup) target).getId(),
                                (RNFaceDetector) payload);
                ((ReactContext) context).getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(faceEvent);
                break;
        }
    }

    /**
     * Usada para as tarefas de Bluetooth (modos 0 a 2).
     */
    public CallbackTask(Object context, Object target, Object payload, int mode) {
        taskType = mode;
        this.context = context;
        this.target = target;
        this.payload = payload;
    }
}
