/*
 * Supplies React Native's TurboModule manager with a delegate whose hybrid setup and module lookup
 * are native methods. Builder is what the host uses to create it. maybeLoadOtherSoLibraries loads
 * the "mellarel_appmodules" native library at most once per process.
 */
package com.mellarel.app.pulse.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {

  public static volatile boolean sIsSoLibraryLoaded;

  public MainApplicationTurboModuleManagerDelegate(
      ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    super(reactApplicationContext, packages);
  }

  @Override
  public native HybridData initHybrid();

  public native boolean canCreateTurboModule(String moduleName);

  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {

    @Override
    public MainApplicationTurboModuleManagerDelegate build(
            ReactApplicationContext context, List<ReactPackage> packages) {
        return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }

  @Override
  public synchronized void maybeLoadOtherSoLibraries() {
    // synchronized together with the volatile flag lets concurrent callers load the library only
    // once; the flag is set only after loadLibrary returns, so a failed load is tried again on the
    // next call.
    if (!sIsSoLibraryLoaded) {
      SoLoader.loadLibrary("mellarel_appmodules");
      sIsSoLibraryLoaded = true;
    }
  }
}
