package app.auth;

import com.evrivo.developmentkit.BluetoothCardScanner;

/**
 * Runs one scanner-side step on the thread that posts it, chosen by mode.
 */
public final class GattTask implements Runnable {
    public final int mode;
    public final BluetoothCardScanner owner;

    public GattTask(BluetoothCardScanner target, int type) {
        this.mode = type;
        this.owner = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BluetoothCardScanner scanner = this.owner;
                GattSessionController controller = scanner.controller;
                // autoConnect false makes a single direct attempt. Transport 2 is
                // BluetoothDevice.TRANSPORT_LE.
                controller.device.bluetoothDevice.connectGatt(scanner.context, false, controller.gattCallback, 2);
                return;
            }

            case 1: {
                GattSessionController controller = this.owner.controller;
                controller.scheduleTimeouts();
                // The idle step value 99 is restored before teardown.
                controller.commandStep = 99;
                controller.closeGatt(controller.gatt);
                return;
            }

            default:
                // Scan mode is reset only when no connection is pending or running. A running scan
                // is restarted so that mode 0 takes effect.
                if (!this.owner.controller.connectRequested && !this.owner.controller.busy) {
                    BluetoothCardScanner target = this.owner;
                    if (target.scanMode != 0) {
                        target.scanMode = 0;
                        if (target.scanning) {
                            target.stopScan();
                            target.startScan();
                        }
                    }
                }
                return;
        }
    }
}
