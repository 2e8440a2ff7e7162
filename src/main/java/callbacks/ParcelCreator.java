package callbacks;

import com.carrier.mcframework.MCDevice;
import com.carrier.mcframework.MCFrameworkError;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.Lenel.Components.Scan;
import com.mellarel.app.pulse.Lenel.Components.Unlock;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Two-argument framework callbacks (a result and an error, null on success), chosen by id:
 * 0 scan start (Scan.scanCallback), 1 scan stop (Scan.stopCallback), 2 unlock result
 * (Unlock.CALLBACK).
 */
public final class ParcelCreator implements Function2<Object, Object, Unit> {
    public final int id;

    public ParcelCreator(int id) {
        this.id = id;
    }

    @Override
    public Unit invoke(Object result, Object error) {
        switch (this.id) {
            case 0:
                this.scanStarted((MCFrameworkError) error);
                break;
            case 1:
                this.scanStopped((MCFrameworkError) error);
                break;
            case 2:
                this.unlocked((MCDevice) result, (MCFrameworkError) error);
                break;
        }
        return Unit.INSTANCE;
    }

    private void scanStarted(MCFrameworkError error) {
        WritableMap data = Arguments.createMap();
        data.putBoolean("isScanning", error == null);
        if (error != null) {
            data.putMap("error", ConvertToWritableMap.convertMCFrameworkErrorToMap(error, "scan.start"));
            Scan.customs.processEvent(AnswerCode.ERROR_SCAN_START.getCode(), data);
            return;
        }
        Scan.customs.processEvent(AnswerCode.SUCCESS_SCAN_START.getCode(), data);
    }

    private void scanStopped(MCFrameworkError error) {
        // Success is reported by Scan.stop itself once stopScanningForDevices returns.
        if (error == null)
            return;
        WritableMap data = Arguments.createMap();
        data.putBoolean("isScanning", false);
        data.putMap("error", ConvertToWritableMap.convertMCFrameworkErrorToMap(error, "scan.stop"));
        Scan.customs.processEvent(AnswerCode.ERROR_SCAN_STOP.getCode(), data);
    }

    private void unlocked(MCDevice device, MCFrameworkError error) {
        WritableMap data = Arguments.createMap();
        data.putBoolean("isUnlocked", error == null);
        if (device != null)
            data.putString("serial_number", device.getSerialNumber());
        if (error != null) {
            data.putMap("error", ConvertToWritableMap.convertMCFrameworkErrorToMap(error, "unlock.callback"));
            Unlock.customs.processEvent(AnswerCode.ERROR_UNLOCK_CALLBACK.getCode(), data);
            return;
        }
        Unlock.customs.processEvent(AnswerCode.SUCCESS_UNLOCK_CALLBACK.getCode(), data);
    }
}
