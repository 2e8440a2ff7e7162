/* Stand-in for the React Native runtime (host, not in this repository): only the members the app calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the app's native modules by name, the current activity, and the events sent to JavaScript. */
public class ReactContext extends ContextWrapper {
    public final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    /** Each event sent to JavaScript, as its name followed by its data. */
    public final List<Object[]> events = new ArrayList<>();
    private final List<LifecycleEventListener> lifecycleListeners = new ArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() { return currentActivity.get(); }

    public void addLifecycleEventListener(LifecycleEventListener listener) { lifecycleListeners.add(listener); }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : new ArrayList<>(lifecycleListeners)) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : new ArrayList<>(lifecycleListeners)) listener.onHostPause();
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> type) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            events.add(new Object[] {name, data});
            System.out.println("event " + name + " " + data);
        };
        return (T) emitter;
    }
}
