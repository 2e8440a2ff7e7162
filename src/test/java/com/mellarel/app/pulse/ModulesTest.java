package com.mellarel.app.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** The small modules, called by name on the instances the app created, as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private Activity activity;
    private ReactApplicationContext context;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    private void call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = context.nativeModules.get(moduleName);
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            method.setAccessible(true);
            method.invoke(module, args);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Promise promise() {
        return new Promise() {
            public void resolve(Object value) { results.add(value); }

            public void reject(String code, String message) { results.add(code); }

            public void reject(String code, String message, Throwable throwable) { results.add(code); }
        };
    }

    @Test
    public void isRootedResolvesTheRootCheck() throws Exception {
        call("SecurityModule", "isRooted", promise());
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof Boolean);
    }

    @Test
    public void closeAppFinishesTheTaskThenExits() throws Exception {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) { }

            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            call("SecurityModule", "closeApp");
        } catch (java.lang.reflect.InvocationTargetException exit) {
            assertEquals("exit 0", exit.getCause().getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inAppUpdateAnswersNoUpdateThenStartsTheImmediateFlowOfAnAvailableOne() throws Exception {
        call("InAppUpdate", "checkUpdateIsAvailable", promise());
        FakeAppUpdateManager store = (FakeAppUpdateManager) AppUpdateManagerFactory.create(context);
        call("InAppUpdate", "startUpdate");
        assertFalse(store.isImmediateFlowVisible());
        store.setUpdateAvailable(BuildConfig.VERSION_CODE + 1);
        call("InAppUpdate", "checkUpdateIsAvailable", promise());
        call("InAppUpdate", "startUpdate");
        assertEquals(List.of(false, true), results);
        assertTrue(store.isImmediateFlowVisible());
    }

    @Test
    public void backgroundUpdateShowsANonCancelableDialogUntilCleared() throws Exception {
        call("BackgroundUpdate", "setBackground", "Updating");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Updating", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        call("BackgroundUpdate", "clearBackground");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changeBageCounterHandsTheCountToTheLauncher() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.BadgeReceiver";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        call("NativeUtilsManager", "changeBageCounter", 3);
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(3, badge.getIntExtra("badge_count", -1));
    }
}
