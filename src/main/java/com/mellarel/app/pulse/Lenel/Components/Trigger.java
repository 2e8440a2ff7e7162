package com.mellarel.app.pulse.Lenel.Components;

import com.carrier.mcframework.triggers.MCMotionTrigger;
import com.carrier.mcframework.triggers.MCPhoneShakeTrigger;
import com.carrier.mcframework.triggers.MCRSSIThresholdTrigger;
import com.carrier.mcframework.triggers.MCStationaryTrigger;
import com.carrier.mcframework.triggers.MCTrigger;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.JavaBridgeCustoms.CustomsProcess;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

import callbacks.BleManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Holds at most one trigger of each kind; scan_start scans with the ones held at that moment.
 */
public class Trigger {
public static CustomsProcess customs = null;
/** Given to initializeFramework; reports each trigger that fires. */
public static Function1<? super MCTrigger, Unit> CALLBACK = new BleManager(4);
public ReactApplicationContext reactContext;
public LinkedHashMap<String, MCTrigger> scanTriggers = new LinkedHashMap<>();

// § Constructor
public Trigger(CustomsProcess customs, ReactApplicationContext reactContext){
    Trigger.customs = customs;
    this.reactContext = reactContext;
}

public ArrayList<MCTrigger> getScanTriggers(){
    return new ArrayList<>(this.scanTriggers.values());
}

// § MCMotionTrigger
public void addMCMotionTrigger(int sensitivity){
    this.set("MCMotionTrigger", new MCMotionTrigger(this.reactContext, sensitivity), false, "sensitivity", sensitivity,
            AnswerCode.SUCCESS_TRIGGER_ADD_MCMOTION, AnswerCode.ERROR_TRIGGER_ADD_MCMOTION);
}

public void updateMCMotionTrigger(int sensitivity){
    this.set("MCMotionTrigger", new MCMotionTrigger(this.reactContext, sensitivity), true, "sensitivity", sensitivity,
            AnswerCode.SUCCESS_TRIGGER_UPDATE_MCMOTION, AnswerCode.ERROR_TRIGGER_UPDATE_MCMOTION);
}

public void removeMCMotionTrigger(){
    this.remove("MCMotionTrigger", AnswerCode.SUCCESS_TRIGGER_REMOVE_MCMOTION, AnswerCode.ERROR_TRIGGER_REMOVE_MCMOTION);
}

// § MCPhoneShakeTrigger
public void addMCPhoneShakeTrigger(int sensitivity){
    this.set("MCPhoneShakeTrigger", new MCPhoneShakeTrigger(this.reactContext, sensitivity), false, "sensitivity", sensitivity,
            AnswerCode.SUCCESS_TRIGGER_ADD_MCPHONESHAKE, AnswerCode.ERROR_TRIGGER_ADD_MCPHONESHAKE);
}

public void updateMCPhoneShakeTrigger(int sensitivity){
    this.set("MCPhoneShakeTrigger", new MCPhoneShakeTrigger(this.reactContext, sensitivity), true, "sensitivity", sensitivity,
            AnswerCode.SUCCESS_TRIGGER_UPDATE_MCPHONESHAKE, AnswerCode.ERROR_TRIGGER_UPDATE_MCPHONESHAKE);
}

public void removeMCPhoneShakeTrigger(){
    this.remove("MCPhoneShakeTrigger", AnswerCode.SUCCESS_TRIGGER_REMOVE_MCPHONESHAKE, AnswerCode.ERROR_TRIGGER_REMOVE_MCPHONESHAKE);
}

// § MCRSSIThresholdTrigger
public void addMCRSSIThresholdTrigger(int strength){
    this.set("MCRSSIThresholdTrigger", new MCRSSIThresholdTrigger(strength), false, "strength", strength,
            AnswerCode.SUCCESS_TRIGGER_ADD_MCRSSITHRESHOLD, AnswerCode.ERROR_TRIGGER_ADD_MCRSSITHRESHOLD);
}

public void updateMCRSSIThresholdTrigger(int strength){
    this.set("MCRSSIThresholdTrigger", new MCRSSIThresholdTrigger(strength), true, "strength", strength,
            AnswerCode.SUCCESS_TRIGGER_UPDATE_MCRSSITHRESHOLD, AnswerCode.ERROR_TRIGGER_UPDATE_MCRSSITHRESHOLD);
}

public void removeMCRSSIThresholdTrigger(){
    this.remove("MCRSSIThresholdTrigger", AnswerCode.SUCCESS_TRIGGER_REMOVE_MCRSSITHRESHOLD, AnswerCode.ERROR_TRIGGER_REMOVE_MCRSSITHRESHOLD);
}

// § MCStationaryTrigger
public void addMCStationaryTrigger(int time){
    this.set("MCStationaryTrigger", new MCStationaryTrigger(this.reactContext, time), false, "time", time,
            AnswerCode.SUCCESS_TRIGGER_ADD_MCSTATIONARY, AnswerCode.ERROR_TRIGGER_ADD_MCSTATIONARY);
}

public void updateMCStationaryTrigger(int time){
    this.set("MCStationaryTrigger", new MCStationaryTrigger(this.reactContext, time), true, "time", time,
            AnswerCode.SUCCESS_TRIGGER_UPDATE_MCSTATIONARY, AnswerCode.ERROR_TRIGGER_UPDATE_MCSTATIONARY);
}

public void removeMCStationaryTrigger(){
    this.remove("MCStationaryTrigger", AnswerCode.SUCCESS_TRIGGER_REMOVE_MCSTATIONARY, AnswerCode.ERROR_TRIGGER_REMOVE_MCSTATIONARY);
}

// § Helpers
/**
 * Adding needs the kind to be absent, updating needs it present; either way the new trigger
 * takes the kind's place.
 */
private void set(String kind, MCTrigger trigger, boolean update, String valueKey, int value, AnswerCode success, AnswerCode failure){
    WritableMap data = Arguments.createMap();
    data.putString("trigger_type", kind);
    data.putInt(valueKey, value);

    if (this.scanTriggers.containsKey(kind) != update){
        String message = update ? kind + " has not been added" : kind + " has already been added";
        data.putMap("error", ConvertToWritableMap.convertExceptionToMap(new IllegalStateException(message), update ? "trigger.update" : "trigger.add"));
        Trigger.customs.processEvent(failure.getCode(), data);
        return;
    }
    this.scanTriggers.put(kind, trigger);
    data.putInt("triggers_count", this.scanTriggers.size());
    Trigger.customs.processEvent(success.getCode(), data);
}

private void remove(String kind, AnswerCode success, AnswerCode failure){
    WritableMap data = Arguments.createMap();
    data.putString("trigger_type", kind);

    if (this.scanTriggers.remove(kind) == null){
        data.putMap("error", ConvertToWritableMap.convertExceptionToMap(new IllegalStateException(kind + " has not been added"), "trigger.remove"));
        Trigger.customs.processEvent(failure.getCode(), data);
        return;
    }
    data.putInt("triggers_count", this.scanTriggers.size());
    Trigger.customs.processEvent(success.getCode(), data);
}
}
