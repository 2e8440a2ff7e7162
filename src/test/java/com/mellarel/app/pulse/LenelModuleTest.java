package com.mellarel.app.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.Lenel.LenelModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** LenelModule as the app creates it, driving the stand-in locks; results are read from the LenelEvents events. */
@RunWith(RobolectricTestRunner.class)
public class LenelModuleTest {
    private ReactApplicationContext context;
    private LenelModule lenel;

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        lenel = (LenelModule) context.nativeModules.get("LenelModule");
    }

    /** The framework is static and outlives a test in the same sandbox, so each test ends uninstalled. */
    @After
    public void uninstall() { lenel.core_stop(); idle(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The codes of the LenelEvents events recorded since the last clear. */
    private List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (Object[] event : context.events) {
            assertEquals("LenelEvents", event[0]);
            codes.add((String) event(event).get("code"));
        }
        return codes;
    }

    private static Map<String, Object> event(Object[] event) { return ((WritableMap) event[1]).values; }

    /** The data of the last event sent. */
    private Map<String, Object> lastData() {
        return ((WritableMap) event(context.events.get(context.events.size() - 1)).get("data")).values;
    }

    /** core_start runs on the main looper, so it is idled before anything needing the framework. */
    private void start(String serviceCode) {
        lenel.core_start();
        idle();
        if (serviceCode != null) lenel.authenticate_start(serviceCode);
        context.events.clear();
    }

    @Test
    public void coreStartsThenStops() {
        lenel.core_start();
        idle();
        assertEquals(List.of("SUCCESS_CORE_START"), codes());
        assertEquals(true, lastData().get("isInitialized"));
        assertEquals(true, lastData().get("needsAuthentication"));
        context.events.clear();
        lenel.core_stop();
        idle();
        assertEquals(List.of("SUCCESS_CORE_STOP"), codes());
        assertEquals(false, lastData().get("isInitialized"));
    }

    @Test
    public void authenticateAcceptsACodeAndRejectsABlankOne() {
        start(null);
        lenel.authenticate_start("1234");
        assertEquals(List.of("SUCCESS_AUTHENTICATE_START", "SUCCESS_AUTHENTICATE_CALLBACK"), codes());
        assertEquals(false, lastData().get("needsAuthentication"));
        context.events.clear();
        lenel.authenticate_start(" ");
        assertEquals(List.of("SUCCESS_AUTHENTICATE_START", "ERROR_AUTHENTICATE_CALLBACK"), codes());
        assertEquals(true, lastData().get("needsAuthentication"));
    }

    @Test
    public void scanFindsBothLocksAndUnlockOpensAFoundOneOnly() {
        start("1234");
        lenel.scan_start();
        assertEquals(List.of("SUCCESS_SCAN_START", "SUCCESS_SCAN_CALLBACK"), codes());
        context.events.clear();
        lenel.scan_check();
        assertEquals(List.of("SUCCESS_SCAN_CHECK"), codes());
        List<String> serials = new ArrayList<>();
        for (Object device : ((WritableArray) lastData().get("devices_found")).values)
            serials.add((String) ((WritableMap) device).values.get("serial_number"));
        assertEquals(List.of("STANDIN-0001", "STANDIN-0002"), serials);
        context.events.clear();
        lenel.unlock_start("STANDIN-0002");
        assertEquals(List.of("SUCCESS_UNLOCK_START", "SUCCESS_UNLOCK_CALLBACK"), codes());
        assertEquals(true, lastData().get("isUnlocked"));
        assertEquals("STANDIN-0002", lastData().get("serial_number"));
        context.events.clear();
        lenel.unlock_start("UNKNOWN-9999");
        assertEquals(List.of("ERROR_UNLOCK_START"), codes());
    }

    @Test
    public void triggerIsAddedUpdatedRemovedAndANonNumericValueThrows() {
        lenel.trigger_addMCRSSIThresholdTrigger("-70");
        lenel.trigger_updateMCRSSIThresholdTrigger("-65");
        assertEquals(-65, lastData().get("strength"));
        assertEquals(1, lastData().get("triggers_count"));
        lenel.trigger_removeMCRSSIThresholdTrigger();
        assertEquals(0, lastData().get("triggers_count"));
        assertEquals(List.of("SUCCESS_TRIGGER_ADD_MCRSSITHRESHOLD", "SUCCESS_TRIGGER_UPDATE_MCRSSITHRESHOLD",
                "SUCCESS_TRIGGER_REMOVE_MCRSSITHRESHOLD"), codes());
        assertThrows(NumberFormatException.class, () -> lenel.trigger_addMCRSSIThresholdTrigger("strong"));
    }

    @Test
    public void updateStartsThenReportsTheUpdate() {
        start("1234");
        lenel.update_start();
        assertEquals(List.of("SUCCESS_UPDATE_START", "SUCCESS_UPDATE_CALLBACK"), codes());
        assertEquals(true, lastData().get("hasUpdated"));
    }

    @Test
    public void checkCallbackQueueAnswersAWaitingEvent() {
        lenel.core_start();
        idle();
        String processUUID = (String) event(context.events.get(0)).get("processUUID");
        context.events.clear();
        lenel.checkCallbackQueue(processUUID);
        assertEquals(List.of("SUCCESS_CONTINUE_ASK"), codes());
        assertEquals(true, lastData().get("found"));
        assertEquals("SUCCESS_CORE_START", lastData().get("answered_code"));
        assertEquals(0, lastData().get("pending"));
    }
}
