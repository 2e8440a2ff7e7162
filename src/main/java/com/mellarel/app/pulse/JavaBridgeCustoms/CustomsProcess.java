package com.mellarel.app.pulse.JavaBridgeCustoms;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Sends a module's results to JavaScript as events under one event name. Each event gets a
 * processUUID and waits in the queue until JavaScript answers it through checkCallbackQueue.
 */
public class CustomsProcess {
public ReactContext reactContext;
public String eventName;
public String continueCode;
/** Codes of the events JavaScript has not answered yet, by processUUID, in sending order. */
public LinkedHashMap<String, String> callbackQueue = new LinkedHashMap<>();

// § Constructor
public CustomsProcess(ReactContext reactContext, String eventName, String continueCode){
    this.reactContext = reactContext;
    this.eventName = eventName;
    this.continueCode = continueCode;
}

// § Events
public void processEvent(String code){
    this.processEvent(code, Arguments.createMap());
}

/**
 * The event is {code, processUUID, data}; data is the caller's map, sent as it is.
 */
public synchronized void processEvent(String code, WritableMap data){
    String processUUID = UUID.randomUUID().toString();
    this.callbackQueue.put(processUUID, code);
    this.emit(code, processUUID, data);
}

// § Queue
public synchronized void clearQueue(){
    this.callbackQueue.clear();
}

/**
 * JavaScript's answer to the event sent with processUUID. It is taken off the queue and the
 * continue code goes back, telling whether that event was still waiting and how many still are.
 */
public synchronized void checkCallbackQueue(String processUUID){
    String code = this.callbackQueue.remove(processUUID);

    WritableMap data = Arguments.createMap();
    data.putBoolean("found", code != null);
    if (code != null)
        data.putString("answered_code", code);
    data.putInt("pending", this.callbackQueue.size());
    this.emit(this.continueCode, processUUID, data);
}

private void emit(String code, String processUUID, WritableMap data){
    WritableMap event = Arguments.createMap();
    event.putString("code", code);
    event.putString("processUUID", processUUID);
    event.putMap("data", data);
    this.reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(this.eventName, event);
}
}
