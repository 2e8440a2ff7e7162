package com.mellarel.app.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.virgilsecurity.sdk.crypto.VirgilCrypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** RNSaltoModule as the app created it, called by name as JavaScript calls it. */
@RunWith(RobolectricTestRunner.class)
public class RNSaltoModuleTest {
    private final List<String> results = new ArrayList<>();
    private ReactApplicationContext context;
    private KeyServer server;
    private String apiPublicKey;

    @Before
    public void launch() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        server = new KeyServer();
        server.apiKey(promise());
        apiPublicKey = results.remove(0).substring("key:".length());
    }

    private void call(String methodName, Object... args) throws Exception {
        NativeModule module = context.nativeModules.get("RNSaltoModule");
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            method.invoke(module, args);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Promise promise() {
        return new Promise() {
            public void resolve(Object value) { results.add("key:" + value); }

            public void reject(String code, String message) { results.add(code); }

            public void reject(String code, String message, Throwable throwable) { results.add(code); }
        };
    }

    /** The codes of the "SaltoKSEvents" events sent so far. */
    private List<Object> eventCodes() {
        List<Object> codes = new ArrayList<>();
        for (Object[] event : context.events) {
            if ("SaltoKSEvents".equals(event[0])) codes.add(((WritableMap) event[1]).values.get("code"));
        }
        return codes;
    }

    private String installationKey(String installationId) throws Exception {
        results.clear();
        call("getPublicKey", installationId, apiPublicKey, promise());
        assertTrue(results.get(0), results.get(0).startsWith("key:"));
        return results.get(0).substring("key:".length());
    }

    @Test
    public void getPublicKeyIsStablePerInstallationAndDistinctAcrossThem() throws Exception {
        String first = installationKey("inst1");
        assertEquals(first, installationKey("inst1"));
        assertNotEquals(first, installationKey("inst2"));
    }

    @Test
    public void getPublicKeyRejectsAMissingArgumentOrABadApiKey() throws Exception {
        call("getPublicKey", null, apiPublicKey, promise());
        call("getPublicKey", "inst1", null, promise());
        call("getPublicKey", "inst1", "bm90IGEga2V5", promise());
        call("getPublicKey", "inst1", "", promise());
        assertEquals(List.of("RNSaltoGenericError", "RNSaltoGenericError", "RNSaltoClayError", "RNSaltoClayError"), results);
    }

    @Test
    public void openDoorWithAValidMobileKeyFindsTheLockThenSucceeds() throws Exception {
        call("openDoor", "inst1", apiPublicKey, server.mobileKey(installationKey("inst1"), server.api));
        assertEquals(List.of("PERIPHERAL_FOUND", "SUCCESS"), eventCodes());
    }

    @Test
    public void openDoorSendsAnErrorEventForABadSignatureOrAMissingMobileKey() throws Exception {
        String badlySigned = server.mobileKey(installationKey("inst1"), new VirgilCrypto().generateKeyPair());
        call("openDoor", "inst1", apiPublicKey, badlySigned);
        call("openDoor", "inst1", apiPublicKey, null);
        assertEquals(List.of("ERROR", "ERROR"), eventCodes());
    }
}
