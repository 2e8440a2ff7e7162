/*
 * Configures the app's React Native host. It turns developer support off and takes its packages
 * from the autolinking PackageList. TurboModules are resolved through
 * MainApplicationTurboModuleManagerDelegate's Builder, JSI modules come from a Block, and "index"
 * is the JavaScript entry module.
 */
package com.mellarel.app.pulse.newarchitecture;

import android.app.Application;

import androidx.annotation.NonNull;

import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.mellarel.app.pulse.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

import jsi.Block;

import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
    public MainApplicationReactNativeHost(Application application) {
        super(application);
    }

    @Override
    public boolean getUseDeveloperSupport() {
        // With developer support off, React Native loads the bundled JavaScript instead of using a
        // development server and dev tools.
        return false;
    }

    @Override
    public List<ReactPackage> getPackages() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();
        return packages;
    }

    @NonNull
    @Override
    public ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
        return new MainApplicationTurboModuleManagerDelegate.Builder();
    }

    @Override
    public JSIModulePackage getJSIModulePackage() {
        return new Block(this, 9);
    }

    @Override
    public String getJSMainModuleName() {
        return "index";
    }
}
