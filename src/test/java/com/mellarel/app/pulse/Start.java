package com.mellarel.app.pulse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: boots the app under Robolectric, launches MainActivity, then plays the JavaScript side.
 * Each call in -Dcalls (separated by ';' or new lines) is "Module.method arg ...": the @ReactMethod
 * of that name on the module the app created (or on the stand-in KeyServer) is called, with $N for the
 * Nth value resolved so far, and each promise result and device event
 * that comes back is printed, with each broadcast the app sends (a stand-in launcher takes badge counts),
 * each dialog shown or gone, and an exit of the app (which ends the start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        System.out.println("modules " + context.nativeModules.keySet());
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) { }

            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            play(app, activity, context);
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static final List<Object> resolved = new ArrayList<>();

    private static void play(MainApplication app, Activity activity, ReactApplicationContext context) throws Exception {
        NativeModule keyServer = new KeyServer();
        int broadcasts = 0;
        Dialog dialog = null;
        boolean showing = false;
        for (String call : System.getProperty("calls", "").split("[;\n]")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            System.out.println("> " + call.trim());
            String[] name = words[0].split("\\.");
            NativeModule module = name[0].equals("KeyServer") ? keyServer : context.nativeModules.get(name[0]);
            Method method = module == null ? null : Arrays.stream(module.getClass().getDeclaredMethods())
                    .filter(m -> m.getName().equals(name[1]) && m.isAnnotationPresent(ReactMethod.class))
                    .findFirst().orElse(null);
            if (method == null) {
                System.out.println("no such method " + words[0]);
                continue;
            }
            method.setAccessible(true);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = i + 1 < words.length ? words[i + 1] : null;
                if (word != null && word.matches("\\$\\d+")) word = (String) resolved.get(Integer.parseInt(word.substring(1)) - 1);
                args[i] = types[i] == Promise.class ? printingPromise()
                        : types[i] == int.class ? Integer.parseInt(word)
                        : types[i] == double.class ? Double.parseDouble(word)
                        : types[i] == boolean.class ? Boolean.parseBoolean(word)
                        : "null".equals(word) ? null : word;
            }
            try {
                method.invoke(module, args);
            } catch (InvocationTargetException e) {
                System.out.println(e.getCause() + " (activity finishing: " + activity.isFinishing() + ")");
                if (e.getCause() instanceof SecurityException) break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents().subList(broadcasts, shadowOf(app).getBroadcastIntents().size())) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
            broadcasts = shadowOf(app).getBroadcastIntents().size();
            if (ShadowDialog.getLatestDialog() != dialog || (dialog != null && dialog.isShowing() != showing)) {
                dialog = ShadowDialog.getLatestDialog();
                showing = dialog.isShowing();
                TextView title = dialog.findViewById(R.id.title);
                System.out.println("dialog " + (showing ? "shown" : "gone") + (title == null ? "" : " " + title.getText()));
            }
        }
    }

    private static Promise printingPromise() {
        return new Promise() {
            public void resolve(Object value) {
                resolved.add(value);
                System.out.println("resolve $" + resolved.size() + " " + value);
            }

            public void reject(String code, String message) { System.out.println("reject " + code + " " + message); }

            public void reject(String code, String message, Throwable throwable) { reject(code, message); }
        };
    }
}
