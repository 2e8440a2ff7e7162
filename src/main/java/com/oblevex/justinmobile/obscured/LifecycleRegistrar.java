package com.oblevex.justinmobile.obscured;

import android.app.Application;

import lifecycle.ActivityCallbacksAdapter;

/**
 * Sends lifecycle listeners to the in-process list or to the Application, as useRegistry decides.
 */
public class LifecycleRegistrar {

    // When true, listeners go to the in-process registry instead of the Application.
    public static final boolean useRegistry = false;

    /**
     * Register an object to listen for lifecycle events.
     * @param application - the Android Application context.
     * @param callback - the object that will implement the lifecycle interface.
     */
    public static void registerCallbacks(final Application application, final SessionListener callback) {
        if (useRegistry) {
            final ConnectionError connectionError = ConnectionError.getInstance();
            // Adds and removes lock the shared list itself, so they are serialized with any other
            // code holding that lock.
            synchronized (connectionError.listeners) {
                connectionError.listeners.add(callback);
            }
        } else {
            // Each registration wraps the callback in a new adapter.
            application.registerActivityLifecycleCallbacks(new ActivityCallbacksAdapter(callback));
        }
    }

    /**
     * Unregister an object that was listening for lifecycle events.
     * @param application - the Android Application context.
     * @param callback - the previously registered object to be unregistered.
     */
    public static void unregisterCallbacks(final Application application, final SessionListener callback) {
        if (useRegistry) {
            final ConnectionError connectionError = ConnectionError.getInstance();
            synchronized (connectionError.listeners) {
                connectionError.listeners.remove(callback);
            }
        } else {
            application.unregisterActivityLifecycleCallbacks(new ActivityCallbacksAdapter(callback));
        }
    }

}
