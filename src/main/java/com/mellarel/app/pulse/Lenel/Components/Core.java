/*
 * Builds the component objects and drives the lifecycle of the shared MCFramework for the JS
 * bridge. The constructor gives one CustomsProcess to every component and hands the React context
 * to the framework. core_start must then initialize the framework, using the components' static
 * callbacks, before the state checks run, because those checks read sharedFramework() directly.
 * The lifecycle and state methods answer by emitting an event with an AnswerCode and a WritableMap
 * rather than by returning a value. The getters return the components built at construction.
 */
package com.mellarel.app.pulse.Lenel.Components;

import android.app.Activity;

import com.carrier.mcframework.MCFramework;
import com.carrier.mcframework.MCFrameworkError;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.JavaBridgeCustoms.CustomsProcess;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

@SuppressWarnings("unused")
public class Core extends Activity {
/**
 * Static, so constructing another Core replaces the sink used by every instance.
 */
public static CustomsProcess customs = null;
public ReactApplicationContext reactContext;
public Authenticate authenticator;
public Scan scanner;
public Trigger triggers;
public Unlock unlocker;
public Update updater;

// § Constructor
public Core(ReactApplicationContext reactContext, CustomsProcess customs){
    this.reactContext= reactContext;
    Core.customs = customs;
    this.scanner =new Scan(Core.customs);
    this.unlocker = new Unlock(Core.customs);
    // Trigger is the only component that also receives the React context.
    this.triggers = new Trigger(Core.customs, this.reactContext);
    this.authenticator = new Authenticate(Core.customs);
    this.updater = new Update(Core.customs);
    MCFramework.Companion.setApplicationContext(this.reactContext);
}

// § Core Status
public void core_start(){
    WritableMap data = Arguments.createMap();

    try {
        String trf_version = MCFramework.Companion.trFrameworkVersionString();
        String mcf_version = MCFramework.Companion.frameworkVersionString();
        data.putString("TRF_version", trf_version);
        data.putString("MCF_version", mcf_version);

        // Initializes only when there is no shared framework or its initialization has not
        // completed, so a repeat call on a ready framework just reports state again.
        if (MCFramework.Companion.sharedFramework() == null || !MCFramework.Companion.sharedFramework().initializationCompleted()) {
            // The callbacks passed are the components' static fields, not the instances built in
            // the constructor.
            MCFrameworkError error = MCFramework.Companion.initializeFramework(
                    Update.CALLBACK,
                    Scan.CALLBACK,
                    Trigger.CALLBACK,
                    Unlock.CALLBACK,
                    Scan.ERROR_CALLBACK
            );

            // A non-null error means initialization failed; the event still carries both version
            // strings but no needsAuthentication or needsUpdate keys.
            if (error != null){
                data.putBoolean("isInitialized", false);
                Core.customs.processEvent(AnswerCode.ERROR_CORE_START.getCode(), data);
                return;
            }
        }

        data.putBoolean("needsAuthentication", MCFramework.Companion.sharedFramework().needsAuthorization());
        // Inverted: isUpdated() returning true gives needsUpdate false.
        data.putBoolean("needsUpdate", !MCFramework.Companion.sharedFramework().isUpdated());
        data.putBoolean("isInitialized", true);
        Core.customs.processEvent(AnswerCode.SUCCESS_CORE_START.getCode(), data);

    } catch(Exception e){
        // Version keys put before the exception stay in the map, so this error event may still
        // carry them.
        data.putString("error - Exception [initialize]", e.getMessage());
        data.putBoolean("isInitialized", false);
        Core.customs.processEvent(AnswerCode.ERROR_CORE_START.getCode(), data);
    }
}

public void core_stop(){
    WritableMap data = Arguments.createMap();
    data.putBoolean("isInitialized", false);

    // This call is not inside a try, so an exception here reaches the caller and no event is sent.
    MCFrameworkError error = MCFramework.Companion.uninstallFramework();

    if (error != null){
        data.putMap("error", ConvertToWritableMap.convertMCFrameworkErrorToMap(error, "core.stop"));
        Core.customs.processEvent(AnswerCode.ERROR_CORE_STOP.getCode(), data);

    } else
        Core.customs.processEvent(AnswerCode.SUCCESS_CORE_STOP.getCode(), data);

}

//§ Authenticate State
public void core_isAuthenticated()
{
    WritableMap data = Arguments.createMap();
    // Expects sharedFramework() to be non-null, as it is after a successful core_start.
    data.putBoolean("needsAuthentication", MCFramework.Companion.sharedFramework().needsAuthorization());

    Core.customs.processEvent(AnswerCode.SUCCESS_CORE_AUTHENTICATE_CHECK.getCode(), data);
}

//§ Update State
public void core_isUpdated(){
    WritableMap data = Arguments.createMap();
    data.putBoolean("needsUpdate", !MCFramework.Companion.sharedFramework().isUpdated());

    WritableMap updateData = Arguments.createMap();
    updateData.putBoolean("hasUpdated", false);

    // Emits two events in this order: an update callback with hasUpdated false, then the check
    // result.
    Core.customs.processEvent(AnswerCode.SUCCESS_UPDATE_CALLBACK.getCode(), updateData);
    Core.customs.processEvent(AnswerCode.SUCCESS_CORE_UPDATE_CHECK.getCode(), data);
}

// § Authenticate
public Authenticate authenticate(){
    return this.authenticator;
}

// § Scan
public Scan scan(){
    return this.scanner;
}

// § Trigger
public Trigger trigger(){
    return this.triggers;
}

// § Unlock
public Unlock unlock(){
    return this.unlocker;
}

// § Update
public Update update(){
    return this.updater;
}
}
