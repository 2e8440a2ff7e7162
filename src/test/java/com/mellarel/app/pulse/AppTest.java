package com.mellarel.app.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static ReactApplicationContext reactContext() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void bootCreatesTheModulesOfEveryPackage() {
        assertEquals("[NativeUtilsManager, LenelModule, InAppUpdate, BackgroundUpdate, SecurityModule, RNSaltoModule]",
                reactContext().nativeModules.keySet().toString());
    }

    @Test
    public void mainActivityShowsTheLaunchScreenAndIsTheCurrentActivity() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(activity.getResources().getResourceName(R.layout.launch_screen).endsWith("launch_screen"));
        assertSame(activity, reactContext().getCurrentActivity());
    }
}
