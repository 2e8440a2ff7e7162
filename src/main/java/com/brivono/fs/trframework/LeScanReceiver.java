/*
 * Broadcast receiver for BLE scan results delivered through a PendingIntent. onReceive hands each
 * result to the scanner that a subclass provides; when there is none, it stops the scan by
 * rebuilding the PendingIntent the scan was registered with. All exceptions are caught, so a
 * malformed broadcast cannot crash the receiver.
 */
package com.brivono.fs.trframework;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class LeScanReceiver extends BroadcastReceiver {

    public final void stopLeScan(Context context) {
        try {
            // "bluetooth" is the Bluetooth system service name. The manager, adapter and scanner
            // may each be null, for example with Bluetooth off, and then nothing is stopped.
            BluetoothManager manager = (BluetoothManager) context.getSystemService("bluetooth");
            if(manager != null) {
                BluetoothAdapter adapter = manager.getAdapter();
                if(adapter != null) {
                    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                    if(scanner != null) {
                        int level = ScannerLog.logId;
                        Class receiverClass = getClass();
                        // PendingIntent matching uses the target class and the request code, not
                        // extras, so both must equal the values used when the scan started for
                        // stopScan to find it.
                        Intent intent = new Intent(context, receiverClass);
                        intent.putExtra("UUCoreBluetoothPassiveScan", 95097611);
                        // 536870912 is PendingIntent.FLAG_NO_CREATE, so an existing intent is
                        // looked up and no new one is created just to be stopped.
                        scanner.stopScan(PendingIntent.getBroadcast(context, 95097611, intent, 536870912));
                    }
                }
            }
        } catch(Exception exception) {
            int level = ScannerLog.logId;
            synchronized(ScannerLog.class) { }
        }
    }

    public abstract DeviceScanner getScanner(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            toString();
            int level = ScannerLog.logId;
            // An intent without the callback-type extra is not treated as a scan result and is
            // ignored.
            if(intent.getIntExtra("android.bluetooth.le.extra.CALLBACK_TYPE", -1) != -1) {
                ArrayList<ScanResult> results = intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
                DeviceScanner scanner = getScanner(context);
                if(scanner != null) {
                    if(results != null) {
                        for(ScanResult result : results) {
                            // Results are processed in delivery order, each with the scanner's
                            // current mode.
                            scanner.handleScanResult(result, scanner.mode);
                        }
                    }
                } else {
                    // nobody is listening any more, so the passive scan is stopped
                    stopLeScan(context);
                }
            }
        } catch(Exception exception) {
            int level = ScannerLog.logId;
            synchronized(ScannerLog.class) { }
        }
    }
}
