/*
 * Runs device scanning on the shared MCFramework and keeps the list of found devices. Static
 * callbacks are used in framework initialization, and static ParcelCreator objects are passed to
 * scanWithTriggers and stopScanningForDevices. The found-device list and the CustomsProcess are
 * also static, so all instances share them. The list is read here by serial-number lookup and by
 * sendFoundDevices, which reports every entry as a map.
 */
package com.mellarel.app.pulse.Lenel.Components;

import com.carrier.mcframework.MCDevice;
import com.carrier.mcframework.MCFramework;
import com.carrier.mcframework.MCFrameworkError;
import com.carrier.mcframework.triggers.MCTrigger;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.JavaBridgeCustoms.CustomsProcess;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

import callbacks.BleManager;
import callbacks.ParcelCreator;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Scan {
public static CustomsProcess customs = null;
/**
 * Raw list; each entry is cast to MCDevice when read, so anything else stored here causes a
 * ClassCastException.
 */
public static ArrayList foundDevices = new ArrayList<>();
public static Function1<? super ArrayList<MCDevice>, Unit> CALLBACK = new BleManager(1);
public static Function1<? super MCFrameworkError, Unit> ERROR_CALLBACK = new BleManager(2);
public static ParcelCreator scanCallback = new ParcelCreator(0);
public static ParcelCreator stopCallback = new ParcelCreator(1);

// § Constructor
public Scan(CustomsProcess customs){
    Scan.customs = customs;
}

/**
 * Linear search that returns the first device whose serial number equals the argument, or null
 * when none matches or the list is empty; a null argument matches nothing.
 */
public MCDevice getFoundDevice(String serialNumber){
    for(Object item : foundDevices){
        MCDevice device = (MCDevice) item;
        if (device.getSerialNumber().equals(serialNumber))
            return device;
    }
    return null;
}

/**
 * Reports devices_found as false but leaves foundDevices as it is, so a later sendFoundDevices
 * still reports its entries.
 */
public void resetFoundDevice(){
    WritableMap data = Arguments.createMap();
    data.putBoolean("devices_found", false);
    Scan.customs.processEvent(AnswerCode.SUCCESS_SCAN_CHECK.getCode(), data);
}

public void sendFoundDevices(){
    WritableMap data = Arguments.createMap();
    WritableArray devices_full = Arguments.createArray();
    // Keeps list order; an empty list sends an empty array under devices_found, not false.
    for (int i = 0; i < foundDevices.size(); i++) {
        WritableMap device = ConvertToWritableMap.convertMCDeviceToMap((MCDevice) foundDevices.get(i));
        devices_full.pushMap(device);
    }
    data.putArray("devices_found", devices_full);
    Scan.customs.processEvent(AnswerCode.SUCCESS_SCAN_CHECK.getCode(), data);
}

// § Start
public void start(ArrayList<MCTrigger> triggers){
    WritableMap error = Arguments.createMap();

    try {
        // No success event is sent here; only a thrown exception produces an event, as
        // ERROR_SCAN_START.
        MCFramework.Companion.sharedFramework().scanWithTriggers(triggers, Scan.scanCallback);

    } catch(Exception e){
        error.putMap("error", ConvertToWritableMap.convertExceptionToMap(e, "scan.start"));
        Scan.customs.processEvent(AnswerCode.ERROR_SCAN_START.getCode(), error);
    }
}

public void stop(){
    WritableMap event = Arguments.createMap();
    event.putBoolean("isScanning", false);

    try {
        MCFramework.Companion.sharedFramework().stopScanningForDevices(Scan.stopCallback);
        // Sent only after stopScanningForDevices returns without throwing.
        Scan.customs.processEvent(AnswerCode.SUCCESS_SCAN_STOP.getCode(), event);

    } catch(Exception e){
        event.putMap("error", ConvertToWritableMap.convertExceptionToMap(e, "scan.stop"));
        Scan.customs.processEvent(AnswerCode.ERROR_SCAN_STOP.getCode(), event);
    }
}
}
