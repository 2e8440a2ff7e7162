package com.mellarel.app.pulse.Lenel.Components;

import com.carrier.mcframework.MCFramework;
import com.carrier.mcframework.MCFrameworkError;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.JavaBridgeCustoms.CustomsProcess;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

import callbacks.BleManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Update {
public static CustomsProcess customs = null;
/** Given to initializeFramework; reports every update result, hasUpdated true or the error. */
public static Function1<? super MCFrameworkError, Unit> CALLBACK = new BleManager(3);

// § Constructor
public Update(CustomsProcess customs){
    Update.customs = customs;
}

// § Start
public void start(){
    WritableMap error = Arguments.createMap();
    error.putBoolean("isUpdating", false);

    try {
        MCFramework framework = MCFramework.Companion.sharedFramework();
        if (framework == null)
            throw new IllegalStateException("framework is not initialized");

        // The start event goes out before update is called; the result follows through
        // Update.CALLBACK.
        WritableMap event = Arguments.createMap();
        event.putBoolean("isUpdating", true);
        Update.customs.processEvent(AnswerCode.SUCCESS_UPDATE_START.getCode(), event);
        framework.update();

    } catch(Exception e){
        error.putMap("error", ConvertToWritableMap.convertExceptionToMap(e, "update.start"));
        Update.customs.processEvent(AnswerCode.ERROR_UPDATE_START.getCode(), error);
    }
}
}
