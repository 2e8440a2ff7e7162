package callbacks;

import com.carrier.mcframework.MCDevice;
import com.carrier.mcframework.MCFrameworkError;
import com.carrier.mcframework.triggers.MCTrigger;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.Lenel.Components.Authenticate;
import com.mellarel.app.pulse.Lenel.Components.Scan;
import com.mellarel.app.pulse.Lenel.Components.Trigger;
import com.mellarel.app.pulse.Lenel.Components.Update;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One-argument framework callbacks, chosen by id:
 * 0 deauthorize result (Authenticate.STOP_CALLBACK), 1 devices found (Scan.CALLBACK),
 * 2 scan error (Scan.ERROR_CALLBACK), 3 update result (Update.CALLBACK),
 * 4 trigger fired (Trigger.CALLBACK).
 */
public final class BleManager implements Function1<Object, Unit> {
    public final int id;

    public BleManager(int id) {
        this.id = id;
    }

    @Override
    public Unit invoke(Object value) {
        switch (this.id) {
            case 0:
                this.deauthorized((MCFrameworkError) value);
                break;
            case 1:
                this.devicesFound((ArrayList<?>) value);
                break;
            case 2:
                this.scanError((MCFrameworkError) value);
                break;
            case 3:
                this.updated((MCFrameworkError) value);
                break;
            case 4:
                this.triggerFired((MCTrigger) value);
                break;
        }
        return Unit.INSTANCE;
    }

    private void deauthorized(MCFrameworkError error) {
        WritableMap data = Arguments.createMap();
        data.putBoolean("isLoggingOut", false);
        if (error != null) {
            data.putMap("error", ConvertToWritableMap.convertMCFrameworkErrorToMap(error, "authenticate.stop.callback"));
            Authenticate.customs.processEvent(AnswerCode.ERROR_AUTHENTICATE_STOP.getCode(), data);
            return;
        }
        data.putBoolean("needsAuthentication", true);
        Authenticate.customs.processEvent(AnswerCode.SUCCESS_AUTHENTICATE_CALLBACK.getCode(), data);
    }

    @SuppressWarnings("unchecked")
    private void devicesFound(ArrayList<?> devices) {
        // Scan.foundDevices holds only MCDevice items: it is replaced by the latest devices found.
        Scan.foundDevices.clear();
        WritableArray devices_full = Arguments.createArray();
        for (Object item : devices) {
            MCDevice device = (MCDevice) item;
            Scan.foundDevices.add(device);
            devices_full.pushMap(ConvertToWritableMap.convertMCDeviceToMap(device));
        }
        WritableMap data = Arguments.createMap();
        data.putArray("devices_found", devices_full);
        Scan.customs.processEvent(AnswerCode.SUCCESS_SCAN_CALLBACK.getCode(), data);
    }

    private void scanError(MCFrameworkError error) {
        WritableMap data = Arguments.createMap();
        data.putMap("error", ConvertToWritableMap.convertMCFrameworkErrorToMap(error, "scan.callback"));
        Scan.customs.processEvent(AnswerCode.ERROR_SCAN_CALLBACK.getCode(), data);
    }

    private void updated(MCFrameworkError error) {
        WritableMap data = Arguments.createMap();
        data.putBoolean("hasUpdated", error == null);
        if (error != null) {
            data.putMap("error", ConvertToWritableMap.convertMCFrameworkErrorToMap(error, "update.callback"));
            Update.customs.processEvent(AnswerCode.ERROR_UPDATE_CALLBACK.getCode(), data);
            return;
        }
        Update.customs.processEvent(AnswerCode.SUCCESS_UPDATE_CALLBACK.getCode(), data);
    }

    private void triggerFired(MCTrigger trigger) {
        WritableMap data = Arguments.createMap();
        data.putString("trigger_type", trigger.getClass().getSimpleName());
        data.putMap("trigger", ConvertToWritableMap.convertMCTriggerToMap(trigger));
        Trigger.customs.processEvent(AnswerCode.SUCCESS_TRIGGER_CALLBACK.getCode(), data);
    }
}
