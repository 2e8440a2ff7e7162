/*
 * Wraps the native Fabric component registry. The static block loads "fabricjni" so that the
 * native initHybrid exists before any instance is made. register is the only way to create one,
 * and it stores the native peer in mHybridData. @DoNotStrip keeps these members from being removed
 * by code shrinking, since native code looks them up by name.
 */
package com.mellarel.app.pulse.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

@DoNotStrip
public class MainComponentsRegistry {
    static {
        SoLoader.loadLibrary("fabricjni");
    }

    @DoNotStrip private final HybridData mHybridData;

    @DoNotStrip
    private native HybridData initHybrid(ComponentFactory componentFactory);

    @DoNotStrip
    private MainComponentsRegistry(ComponentFactory componentFactory) {
        mHybridData = initHybrid(componentFactory);
    }

    @DoNotStrip
    public static MainComponentsRegistry register(ComponentFactory componentFactory) {

        return new MainComponentsRegistry(componentFactory);
    }
}
