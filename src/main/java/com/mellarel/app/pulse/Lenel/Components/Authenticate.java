/*
 * Starts and ends authorization on the shared MCFramework and reports each attempt to JS as an
 * event. Events go through a CustomsProcess held in a static field, so every instance shares it.
 * start emits a start event and then calls authorize with the service code and this instance's
 * callback object. stop emits a stop event and then calls deauthorize with the static stop
 * callback. An exception from either call becomes an error event instead of being thrown.
 */
package com.mellarel.app.pulse.Lenel.Components;

import com.carrier.mcframework.MCFramework;
import com.carrier.mcframework.MCFrameworkError;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.JavaBridgeCustoms.CustomsProcess;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

import callbacks.ComponentVersionWriter;
import callbacks.BleManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Authenticate {
/**
 * Static, so each new Authenticate replaces the event sink for all instances.
 */
public static CustomsProcess customs = null;
public static Function1<? super MCFrameworkError, Unit> STOP_CALLBACK = new BleManager(0);
public ComponentVersionWriter authorizeCallback = new ComponentVersionWriter();

// § Constructor
public Authenticate(CustomsProcess customs){
    Authenticate.customs = customs;
}

// § Authentication
public void start(String serviceCode){
    WritableMap error = Arguments.createMap();
    error.putBoolean("isAuthenticating", true);

    try {
        // The start event is sent before authorize runs, so it only says the request was made; if
        // authorize throws, an error event follows it.
        Authenticate.customs.processEvent(AnswerCode.SUCCESS_AUTHENTICATE_START.getCode());
        MCFramework.Companion.sharedFramework().authorize(serviceCode, this.authorizeCallback);

    } catch(Exception e){
        error.putMap("error", ConvertToWritableMap.convertExceptionToMap(e, "authenticate.start"));
        Authenticate.customs.processEvent(AnswerCode.ERROR_AUTHENTICATE_START.getCode(), error);
    }
}

public void stop(){
    WritableMap event = Arguments.createMap();
    event.putBoolean("isLoggingOut", true);

    try {
        // As in start, success is reported before the framework call, and a throw from deauthorize
        // adds an error event after it.
        Authenticate.customs.processEvent(AnswerCode.SUCCESS_AUTHENTICATE_STOP.getCode(), event);
        MCFramework.Companion.sharedFramework().deauthorize(Authenticate.STOP_CALLBACK);

    } catch(Exception e){
        event.putMap("error", ConvertToWritableMap.convertExceptionToMap(e, "authenticate.stop"));
        Authenticate.customs.processEvent(AnswerCode.ERROR_AUTHENTICATE_STOP.getCode(), event);
    }
}
}
