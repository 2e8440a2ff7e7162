/*
 * Registers LenelModule with React Native. Each call to createNativeModules builds one new
 * LenelModule for the given context, and the package provides no view managers.
 */
package com.mellarel.app.pulse.Lenel;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.mellarel.app.pulse.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LenelPackage extends MainActivity implements ReactPackage {

    public LenelPackage(Context context){
        context.getApplicationContext();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // A new module, and so a new Core and CustomsProcess, is made each time React asks for
        // modules.
        modules.add(new LenelModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext){
        return Collections.emptyList();
    }
}
