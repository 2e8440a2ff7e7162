/*
 * Abstract scan session that receives scanner and app-lifecycle callbacks; subclasses supply
 * attach, start, stop, reset, completion and found-device handling, and share a listener list and
 * a last scan time.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public abstract class BaseScanSession
    implements UUBluetoothScanner.Listener, ScanMarker, TRAppLifecycleObserver.Listener
{

    public abstract void attach(TRBroker broker);

    public abstract void complete(TRBroker broker, CommandState state);

    public abstract void onDeviceFound(TRDevice device);

    public abstract void reset();

    public abstract void start();

    public abstract void stop();

    public ArrayList listeners;
    public long lastScanTime;
}
