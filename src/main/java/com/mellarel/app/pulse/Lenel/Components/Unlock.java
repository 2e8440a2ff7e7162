package com.mellarel.app.pulse.Lenel.Components;

import com.carrier.mcframework.MCDevice;
import com.carrier.mcframework.MCFramework;
import com.carrier.mcframework.MCFrameworkError;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.JavaBridgeCustoms.CustomsProcess;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

import callbacks.ParcelCreator;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class Unlock {
public static CustomsProcess customs = null;
/** Given to initializeFramework; reports each unlock result with the device's serial number. */
public static Function2<? super MCDevice, ? super MCFrameworkError, Unit> CALLBACK = new ParcelCreator(2);

// § Constructor
public Unlock(CustomsProcess customs){
    Unlock.customs = customs;
}

// § Start
public void start(MCDevice device){
    WritableMap error = Arguments.createMap();
    error.putBoolean("isUnlocking", false);

    try {
        MCFramework framework = this.checkedFramework(device);

        // The start event goes out before openDevice is called; the result follows through
        // Unlock.CALLBACK.
        WritableMap event = Arguments.createMap();
        event.putBoolean("isUnlocking", true);
        event.putString("serial_number", device.getSerialNumber());
        Unlock.customs.processEvent(AnswerCode.SUCCESS_UNLOCK_START.getCode(), event);
        framework.openDevice(device);

    } catch(Exception e){
        error.putMap("error", ConvertToWritableMap.convertExceptionToMap(e, "unlock.start"));
        Unlock.customs.processEvent(AnswerCode.ERROR_UNLOCK_START.getCode(), error);
    }
}

public void stop(MCDevice device){
    WritableMap event = Arguments.createMap();
    event.putBoolean("isUnlocking", false);

    try {
        this.checkedFramework(device).cancelOpenDevice(device);
        event.putString("serial_number", device.getSerialNumber());
        Unlock.customs.processEvent(AnswerCode.SUCCESS_UNLOCK_STOP.getCode(), event);

    } catch(Exception e){
        event.putMap("error", ConvertToWritableMap.convertExceptionToMap(e, "unlock.stop"));
        Unlock.customs.processEvent(AnswerCode.ERROR_UNLOCK_STOP.getCode(), event);
    }
}

/**
 * The device is null when its serial number is not among the found devices.
 */
private MCFramework checkedFramework(MCDevice device){
    if (device == null)
        throw new IllegalArgumentException("no found device with this serial number");
    MCFramework framework = MCFramework.Companion.sharedFramework();
    if (framework == null)
        throw new IllegalStateException("framework is not initialized");
    return framework;
}
}
