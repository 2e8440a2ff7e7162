/* Stand-in for the Play Store's in-app update service, which can't run here: the factory hands out the
   update library's own FakeAppUpdateManager, one per process. It answers "no update" until a test's own
   call sets one as available (setUpdateAvailable). The library's own factory class is left out of the
   build (pom.xml). */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public class AppUpdateManagerFactory {
    private static FakeAppUpdateManager manager;

    public static synchronized AppUpdateManager create(Context context) {
        if (manager == null) manager = new FakeAppUpdateManager(context.getApplicationContext());
        return manager;
    }
}
