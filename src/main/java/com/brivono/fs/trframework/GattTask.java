/*
 * Runs one GATT step posted through DK.async, chosen by opcode: 0 reads the remote RSSI, 1
 * disconnects, and any other value starts service discovery.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGatt;

import java.util.Objects;

import ble.ScanStatus;

public final class GattTask implements Runnable {
   public final int opcode;
   public final GattConnection connection;

   public GattTask(GattConnection connection, int opcode) {
      this.opcode = opcode;
      this.connection = connection;
   }

   @Override
   public final void run() {
      switch(this.opcode) {
      case 0: {
         GattConnection connection = this.connection;
         // Without a gatt handle, the RSSI callback is taken, cleared and told notConnected
         // instead of calling into Android.
         if(connection.gatt == null) {
            ScanStatus status = ScanStatus.notConnected();
            PendingCallback callback = connection.rssiCallback;
            connection.rssiCallback = null;
            connection.invokeConnectCallback(callback, status);
         } else {
            Objects.toString(connection.device);
            boolean started = this.connection.gatt.readRemoteRssi();
            Objects.requireNonNull(this.connection);
            // A false return means the request never started, so completeRssi reports
            // operationFailed right away. On true, nothing is reported here.
            if(!started) {
               GattConnection.completeRssi(this.connection, ScanStatus.operationFailed("readRemoteRssi"));
            }
         }
         return;
      }
      case 1: {
         GattConnection connection = this.connection;
         Objects.requireNonNull(connection);
         // A missing gatt is skipped and disconnect errors are swallowed.
         try {
            Objects.toString(connection.device);
            BluetoothGatt gatt = connection.gatt;
            if(gatt != null) {
               gatt.disconnect();
            }
         } catch (Exception e) {
         }
         return;
      }
      default: {
         GattConnection connection = this.connection;
         // Service discovery follows the RSSI pattern, using serviceDiscoveryCallback and
         // completeServiceDiscovery.
         if(connection.gatt == null) {
            ScanStatus status = ScanStatus.notConnected();
            PendingCallback callback = connection.serviceDiscoveryCallback;
            connection.serviceDiscoveryCallback = null;
            connection.invokeConnectCallback(callback, status);
         } else {
            Objects.toString(connection.device);
            boolean started = this.connection.gatt.discoverServices();
            Objects.requireNonNull(this.connection);
            if(!started) {
               GattConnection.completeServiceDiscovery(this.connection, ScanStatus.operationFailed("discoverServices"));
            }
         }
         return;
      }
      }
   }
}
