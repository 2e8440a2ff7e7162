/*
 * Exposes the Core and its components to JavaScript as the React Native module named LenelModule.
 * Each @ReactMethod forwards to Core or to a component taken from it. Along the way it converts
 * string arguments to ints, and serial numbers to found devices. Results come back as events
 * through the CustomsProcess built here with the name LenelEvents, not as return values.
 * core_start and core_stop clear that CustomsProcess queue and post a runnable to the UI thread;
 * every other method runs on the thread the bridge calls it on.
 */
package com.mellarel.app.pulse.Lenel;

import android.os.Looper;

import com.carrier.mcframework.MCDevice;
import com.carrier.mcframework.triggers.MCTrigger;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.mellarel.app.pulse.JavaBridgeCustoms.CustomsProcess;
import com.mellarel.app.pulse.Lenel.Components.Core;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;

import tasks.ComponentVersionWriter;

import java.util.ArrayList;

public class LenelModule extends ReactContextBaseJavaModule {
public CustomsProcess _customs;
public Core _core;

public LenelModule(ReactApplicationContext reactContext){
    super(reactContext);
    // Looper.prepare throws if the thread already has a Looper, so it is called only when the
    // constructing thread has none.
    if (Looper.myLooper() == null){
        Looper.prepare();
    }
    this._customs = new CustomsProcess(reactContext, "LenelEvents", AnswerCode.SUCCESS_CONTINUE_ASK.getCode());
    // Core receives this same CustomsProcess, so every component emits through it.
    this._core = new Core(reactContext, this._customs);
}

@Override
public String getName(){
    // JS looks the module up under this name in NativeModules.
    return "LenelModule";
}

@ReactMethod
public void addListener(String eventName) {
    // Required by the JS event emitter; nothing to set up here
}

@ReactMethod
public void removeListeners(Integer count) {
    // Required by the JS event emitter; nothing to tear down here
}

// § Android Throws
@ReactMethod
public void checkCallbackQueue(String processUUID){
    // Passes the process id from JS straight to CustomsProcess.
    this._customs.checkCallbackQueue(processUUID);
}

// § Core
@ReactMethod
public void core_start(){
    this._customs.clearQueue();
    // The queue is cleared on the calling thread before the runnable is posted, so the clearing
    // does not wait for the UI thread.
    UiThreadUtil.runOnUiThread(new ComponentVersionWriter(this, 0));
}

@ReactMethod
public void core_stop(){
    this._customs.clearQueue();
    UiThreadUtil.runOnUiThread(new ComponentVersionWriter(this, 1));
}

@ReactMethod
public void core_isUpdated(){
    this._core.core_isUpdated();
}

@ReactMethod
public void core_isAuthenticated(){
    this._core.core_isAuthenticated();
}

// § Authenticate
@ReactMethod
public void authenticate_start(String serviceCode){
    this._core.authenticate().start(serviceCode);
}

@ReactMethod
public void authenticate_stop(){
    this._core.authenticate().stop();
}

// § Scan
@ReactMethod
public void scan_start(){
    // The trigger list comes from the Trigger component and is passed to Scan.start as it is.
    ArrayList<MCTrigger> triggers = this._core.trigger().getScanTriggers();
    this._core.scan().start(triggers);
}

@ReactMethod
public void scan_stop(){
    this._core.scan().stop();
}

@ReactMethod
public void scan_check(){
    this._core.scan().sendFoundDevices();
}

@ReactMethod
public void scan_reset(){
    this._core.scan().resetFoundDevice();
}

// § Unlock
@ReactMethod
public void unlock_start(String serialNumber){
    // getFoundDevice returns null for an unknown serial number, and that null is passed on to
    // Unlock as it is.
    MCDevice device = this._core.scan().getFoundDevice(serialNumber);
    this._core.unlock().start(device);
}

@ReactMethod
public void unlock_stop(String serialNumber){
    MCDevice device = this._core.scan().getFoundDevice(serialNumber);
    this._core.unlock().stop(device);
}

// § MCMotionTrigger
@ReactMethod
public void trigger_addMCMotionTrigger(String desiredSensitivity){
    // Integer.parseInt accepts strings such as "10" or "-3" but throws NumberFormatException for
    // "high" or "1.5"; the exception is not caught here, so JS must send whole-number strings.
    int sensitivity = Integer.parseInt(desiredSensitivity);
    this._core.trigger().addMCMotionTrigger(sensitivity);
}

@ReactMethod
public void trigger_updateMCMotionTrigger(String desiredSensitivity){
    int sensitivity = Integer.parseInt(desiredSensitivity);
    this._core.trigger().updateMCMotionTrigger(sensitivity);
}

@ReactMethod
public void trigger_removeMCMotionTrigger(){
    this._core.trigger().removeMCMotionTrigger();
}

// § MCPhoneShakeTrigger
@ReactMethod
public void trigger_addMCPhoneShakeTrigger(String desiredSensitivity){
    int sensitivity = Integer.parseInt(desiredSensitivity);
    this._core.trigger().addMCPhoneShakeTrigger(sensitivity);
}

@ReactMethod
public void trigger_updateMCPhoneShakeTrigger(String desiredSensitivity){
    int sensitivity = Integer.parseInt(desiredSensitivity);
    this._core.trigger().updateMCPhoneShakeTrigger(sensitivity);
}

@ReactMethod
public void trigger_removeMCPhoneShakeTrigger(){
    this._core.trigger().removeMCPhoneShakeTrigger();
}

// § MCRSSIThresholdTrigger
@ReactMethod
public void trigger_addMCRSSIThresholdTrigger(String desiredStrength){
    // Parsed the same way as the sensitivity values; a negative string such as "-70" parses to
    // -70.
    int strength = Integer.parseInt(desiredStrength);
    this._core.trigger().addMCRSSIThresholdTrigger(strength);
}

@ReactMethod
public void trigger_updateMCRSSIThresholdTrigger(String desiredStrength){
    int strength = Integer.parseInt(desiredStrength);
    this._core.trigger().updateMCRSSIThresholdTrigger(strength);
}

@ReactMethod
public void trigger_removeMCRSSIThresholdTrigger(){
    this._core.trigger().removeMCRSSIThresholdTrigger();
}

// § MCStationaryTrigger
@ReactMethod
public void trigger_addMCStationaryTrigger(String desiredTime){
    // The time string must also be a whole number, such as "30"; there is no range check here.
    int time = Integer.parseInt(desiredTime);
    this._core.trigger().addMCStationaryTrigger(time);
}

@ReactMethod
public void trigger_updateMCStationaryTrigger(String desiredTime){
    int time = Integer.parseInt(desiredTime);
    this._core.trigger().updateMCStationaryTrigger(time);
}

@ReactMethod
public void trigger_removeMCStationaryTrigger(){
    this._core.trigger().removeMCStationaryTrigger();
}

// § Update
@ReactMethod
public void update_start(){
    this._core.update().start();
}
}
