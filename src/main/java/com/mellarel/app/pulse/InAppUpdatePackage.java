/*
 * Registers the in-app update native module with React Native and adds no view managers. Each call
 * to createNativeModules builds a fresh InAppUpdateModule, whose constructor subscribes it to host
 * lifecycle events.
 */
package com.mellarel.app.pulse;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InAppUpdatePackage implements ReactPackage {

    @Override
    @NonNull
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }


    @Override
    @NonNull
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {

        final List<NativeModule> modules = new ArrayList<>();
        modules.add(new InAppUpdateModule(reactContext));

        return modules;
    }
}
