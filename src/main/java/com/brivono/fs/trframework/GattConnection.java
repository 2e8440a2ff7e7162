/*
 * Tracks one device's GATT link and routes each asynchronous result back to the caller that asked
 * for it. Start methods register a callback, arm a named DelayedTimer and post the GATT call with
 * DK.async. The matching static complete method later takes the callback out of its slot or map
 * and invokes it, swallowing any exception it throws. closeAndNotify ends the link, detaches it
 * from the device and fires the close callback. cancelWatchdogTimers cancels timers whose name
 * starts with the device id.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import ble.ScanStatus;
import ble.gatt.BleGattCallbackRouter;
import dispatch.DK;

/**
 * GATT connection state for one {@link BrokerDevice}. Pending characteristic
 * and descriptor callbacks are kept in maps keyed by lower-case UUID, and each
 * operation is guarded by a watchdog timer whose bucket name starts with the
 * device id.
 */
public final class GattConnection {
   public BrokerDevice device;
   public BluetoothGatt gatt;
   public BleGattCallbackRouter callbackHandler;
   public PendingCallback serviceDiscoveryCallback;
   public PendingCallback rssiCallback;
   public DelegateAdapter pendingOp;
   public CallbackDispatcher rssiListener;
   /**
    * These maps hold callbacks keyed by characteristic UUID, so a second registration for the same
    * characteristic replaces the first. completeNotify takes its callback from
    * descriptorWriteCallbacks.
    */
   public final HashMap readCallbacks = new HashMap();
   public final HashMap writeCallbacks = new HashMap();
   public final HashMap notifyCallbacks = new HashMap();
   public final HashMap descriptorWriteCallbacks = new HashMap();
   public final HashMap pendingCallbacks = new HashMap();
   /**
    * Keyed by descriptor UUID and drained by completeDescriptorWrite.
    */
   public final HashMap descriptorCallbacks = new HashMap();
   public ScanStatus disconnectCallback;
   /**
    * Timeout handed to the disconnect watchdog timer; it stays 0 unless set elsewhere.
    */
   public long timeoutMillis = 0L;
   public ScanStatus closeCallback;

   public GattConnection(BrokerDevice device) {
      this.device = device;
      this.callbackHandler = new BleGattCallbackRouter(this);
   }

   /**
    * Builds a readable label for a GATT status code: 133 gives "GattError (133)" and 42 gives
    * "Unknown-42 (42)". Locale.US keeps the digits ASCII under any device locale. The connection
    * argument is only checked for null.
    */
   public static String formatStatus(GattConnection connection, int status) {
      Objects.requireNonNull(connection);
      Locale locale = Locale.US;
      String name;
      switch(status) {
      case 0:
         name = "Success";
         break;
      case 13:
         name = "InvalidAttributeLength";
         break;
      case 15:
         name = "InsufficientEncryption";
         break;
      case 19:
         name = "DisconnectedByPeripheral";
         break;
      case 133:
         name = "GattError";
         break;
      case 143:
         name = "ConnectionCongested";
         break;
      case 257:
         name = "Failure";
         break;
      case 2:
         name = "ReadNotPermitted";
         break;
      case 3:
         name = "WriteNotPermitted";
         break;
      case 5:
         name = "InsufficientAuthentication";
         break;
      case 6:
         name = "RequestNotSupported";
         break;
      case 7:
         name = "InvalidOffset";
         break;
      default:
         name = String.format(locale, "Unknown-%d", Integer.valueOf(status));
         break;
      }

      return String.format(locale, "%s (%d)", name, Integer.valueOf(status));
   }

   /**
    * Removes the callback for this characteristic's UUID before calling it, so each registered
    * read completes at most once. With nothing registered, the call does nothing.
    */
   public static void completeRead(GattConnection connection, BluetoothGattCharacteristic characteristic, ScanStatus status) {
      CharacteristicCallback callback = (CharacteristicCallback)connection.readCallbacks.get(connection.characteristicKey(characteristic));
      connection.readCallbacks.remove(connection.characteristicKey(characteristic));
      connection.invokeCharacteristicCallback(callback, characteristic, status);
   }

   public static void completeServiceDiscovery(GattConnection connection, ScanStatus status) {
      PendingCallback callback = connection.serviceDiscoveryCallback;
      connection.serviceDiscoveryCallback = null;
      connection.invokeConnectCallback(callback, status);
   }

   /**
    * Notification setup results are matched through descriptorWriteCallbacks, not notifyCallbacks.
    */
   public static void completeNotify(GattConnection connection, BluetoothGattCharacteristic characteristic, ScanStatus status) {
      CharacteristicCallback callback = (CharacteristicCallback)connection.descriptorWriteCallbacks.get(connection.characteristicKey(characteristic));
      connection.descriptorWriteCallbacks.remove(connection.characteristicKey(characteristic));
      connection.invokeCharacteristicCallback(callback, characteristic, status);
   }

   /**
    * Uses the same take-then-remove pattern, keyed by descriptor UUID. Exceptions from the
    * callback are swallowed so they never reach the caller.
    */
   public static void completeDescriptorWrite(GattConnection connection, BluetoothGattDescriptor descriptor, ScanStatus status) {
      DescriptorCallback callback = (DescriptorCallback)connection.descriptorCallbacks.get(connection.descriptorKey(descriptor));
      connection.descriptorCallbacks.remove(connection.descriptorKey(descriptor));
      if(callback != null) {
         try {
            callback.onDescriptor(connection.device, descriptor, status);
         } catch (Exception e) {
         }
      }

   }

   /**
    * The slot is cleared before the call, so a callback that starts another RSSI read can register
    * a fresh one without it being wiped.
    */
   public static void completeRssi(GattConnection connection, ScanStatus status) {
      PendingCallback callback = connection.rssiCallback;
      connection.rssiCallback = null;
      connection.invokeConnectCallback(callback, status);
   }

   public static void completeWrite(GattConnection connection, BluetoothGattCharacteristic characteristic, ScanStatus status) {
      CharacteristicCallback callback = (CharacteristicCallback)connection.writeCallbacks.get(connection.characteristicKey(characteristic));
      connection.writeCallbacks.remove(connection.characteristicKey(characteristic));
      connection.invokeCharacteristicCallback(callback, characteristic, status);
   }

   /**
    * gatt is nulled in finally, so a close that throws still marks the link closed. closeCallback
    * is cleared before it is invoked, so it fires at most once, with the given status.
    */
   public static void closeAndNotify(GattConnection connection, ScanStatus status) {
      Objects.requireNonNull(connection);
      try {
         BluetoothGatt gatt = connection.gatt;
         if(gatt != null) {
            gatt.close();
         }
      } catch (Exception e) {
      } finally {
         connection.gatt = null;
      }

      BrokerDevice device = connection.device;
      device.gattConnection = null;
      ScanStatus callback = connection.closeCallback;
      connection.closeCallback = null;
      if(callback != null) {
         try {
            callback.onDisconnect(device, status);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Timers are copied while holding the shared map's lock and cancelled after the lock is
    * released. Names built by bucketName and watchdogBucket start with the device id, so those
    * timers are cancelled. A null device or id cancels nothing, and errors are swallowed.
    */
   public final void cancelWatchdogTimers() {
      try {
         if(this.device != null) {
            HashMap timers = DelayedTimer.timers;
            ArrayList list;
            synchronized(timers) {
               list = new ArrayList();
               for(DelayedTimer timer : (Collection<DelayedTimer>)timers.values()) {
                  list.add(timer);
               }
            }

            String prefix = this.device.getDeviceId();
            if(prefix != null) {
               for(DelayedTimer timer : (ArrayList<DelayedTimer>)list) {
                  if(timer.name.startsWith(prefix)) {
                     timer.cancel();
                  }
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * The watchdog is stored under the characteristic key before the timer starts and the write is
    * posted, so a completion that arrives quickly still finds it.
    */
   public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, long timeout, int writeType, CharacteristicCallback callback) {
      String bucket = this.watchdogBucket(characteristic, "UUBluetoothWriteCharacteristicValueWatchdogBucket");
      WriteWatchdog watchdog = new WriteWatchdog(this, bucket, callback, 1);
      this.writeCallbacks.put(this.characteristicKey(characteristic), watchdog);
      DelayedTimer.startTimer(bucket, timeout, this.device, new GattTimeoutTask(this, 3));
      DK.async(new androidx.appcompat.widget.r0_2(this, characteristic, data, writeType, 4));
   }

   public final void startRssiPolling(Context context, long interval, CallbackDispatcher listener) {
      this.rssiListener = listener;
      String pollBucket = this.bucketName("UUBluetoothPollRssiBucket");
      // Drops any poll timer already running under this name before the new task is built.
      DelayedTimer.cancelByName(pollBucket);
      RemoteOperationTask task = new RemoteOperationTask(this, pollBucket, interval, context, listener);
      String readBucket = this.bucketName("UUBluetoothReadRssiWatchdogBucket");
      this.rssiCallback = new PendingCallback(this, readBucket, task, 0);
      DelayedTimer.startTimer(readBucket, -1L, this.device, new GattTimeoutTask(this, 4));
      // Opcode 0 reads the remote RSSI, or reports notConnected when there is no gatt.
      DK.async(new GattTask(this, 0));
   }

   public final void startDisconnectWatchdog(ScanStatus callback) {
      this.disconnectCallback = callback;
      String bucket = this.bucketName("UUBluetoothDisconnectWatchdogBucket");
      // When this timer fires, WatchdogTimerDelegate.onTimer closes the link and notifies.
      // GattTask opcode 1, posted below, requests the disconnect.
      long timeout = this.timeoutMillis;
      String taskId = UUID.randomUUID().toString();
      if(callback != null) {
         callback.toString();
      }

      DelayedTimer.startTimer(bucket, timeout, this.device, new WatchdogTimerDelegate(this, taskId, callback));
      DK.async(new GattTask(this, 1));
   }

   /**
    * Takes and clears pendingOp before calling it, so a pending operation is reported once.
    */
   public final void cancelPending(ScanStatus status) {
      DelegateAdapter operation = this.pendingOp;
      this.pendingOp = null;
      this.invokeConnectCallback(operation, status);
   }

   /**
    * A null descriptor or UUID maps to the empty string. Lower-casing keeps registration and
    * completion keys equal whatever case the UUID string has.
    */
   public final String descriptorKey(BluetoothGattDescriptor descriptor) {
      String fallback = "";
      if(descriptor != null) {
         UUID uuid = descriptor.getUuid();
         String uuidString;
         if(uuid != null) {
            uuidString = uuid.toString();
         } else {
            uuidString = null;
         }

         return (uuidString != null ? uuidString : fallback).toLowerCase();
      }

      return "";
   }

   public final String characteristicKey(BluetoothGattCharacteristic characteristic) {
      String fallback = "";
      if(characteristic != null) {
         UUID uuid = characteristic.getUuid();
         String uuidString;
         if(uuid != null) {
            uuidString = uuid.toString();
         } else {
            uuidString = null;
         }

         return (uuidString != null ? uuidString : fallback).toLowerCase();
      }

      return "";
   }

   /**
    * The device id comes first, so device dev1 gives "dev1__ch_<uuid>__<bucket>". This is the
    * prefix cancelWatchdogTimers matches on.
    */
   public final String watchdogBucket(BluetoothGattCharacteristic characteristic, String bucket) {
      return String.format(Locale.US, "%s__ch_%s__%s", this.device.getDeviceId(), this.characteristicKey(characteristic), bucket);
   }

   /**
    * For example "dev1__UUBluetoothPollRssiBucket". The same device and bucket always give the
    * same name, so cancelByName reaches the timer started under it.
    */
   public final String bucketName(String bucket) {
      return String.format(Locale.US, "%s__%s", this.device.getDeviceId(), bucket);
   }

   /**
    * Null callbacks are skipped, and any exception thrown by the callback is swallowed.
    */
   public final void invokeCharacteristicCallback(CharacteristicCallback callback, BluetoothGattCharacteristic characteristic, ScanStatus status) {
      if(callback != null) {
         try {
            callback.onCharacteristicResult(this.device, characteristic, status);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Same guard as invokeCharacteristicCallback, for callbacks that take only the device and
    * status.
    */
   public final void invokeConnectCallback(ConnectionCallback callback, ScanStatus status) {
      if(callback != null) {
         try {
            callback.onConnectResult(this.device, status);
         } catch (Exception e) {
         }
      }

   }
}
