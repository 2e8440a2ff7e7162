/*
 * Configures the React Native host used by the navigation-based application. Developer support is
 * off, the JavaScript entry module is "index", and the bundle path comes from CodePush, so an
 * over-the-air update can stand in for the packaged bundle. getPackages starts from the autolinked
 * package list and appends the CodePush package and each locally written native package, so
 * JavaScript can reach the modules those packages create.
 */
package com.mellarel.app.pulse;

import android.content.Context;

import com.facebook.react.PackageList;
import com.geektime.rnonesignalandroid.ReactNativeOneSignalPackage;
import com.microsoft.codepush.react.CodePush;
import com.mellarel.app.pulse.BackgroundUpdate.BackgroundUpdatePackage;
import com.mellarel.app.pulse.Distech.DistechPackage;
import com.mellarel.app.pulse.Launcher.IntentLauncherPackage;
import com.mellarel.app.pulse.Lenel.LenelPackage;
import com.mellarel.app.pulse.STiD.STiDPackage;
import com.mellarel.app.pulse.SaltoKS.RNSaltoPackage;
import com.mellarel.app.pulse.SecurityModule.SecurityPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import java.util.List;

public final class AppReactNativeHost extends NavigationReactNativeHost {

    /**
     * Kept so getPackages can read the application's resources and context while it builds
     * packages.
     */
    public final MainApplication mainApplication;

    public AppReactNativeHost(MainApplication application, NavigationApplication navigationApplication) {
        super(navigationApplication);
        this.mainApplication = application;
    }

    @Override
    public final boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    public final List getPackages() {
        List packages = new PackageList(this).getPackages();

        // The CodePush deployment key is read from a string resource, and CodePush's debug mode
        // follows the build's DEBUG flag.
        String deploymentKey = this.mainApplication.getResources().getString(R.string.reactNativeCodePush_androidDeploymentKey);
        Context context = this.mainApplication.getApplicationContext();
        boolean devMode = BuildConfig.DEBUG;
        packages.add(new CodePush(deploymentKey, context, devMode));

        packages.add(new ReactNativeOneSignalPackage());
        packages.add(new VideoPlayerPackage());
        packages.add(new NativeUtilsPackage());
        packages.add(new STiDPackage());
        packages.add(new DistechPackage());

        Context lenelContext = this.mainApplication.getApplicationContext();
        // LenelPackage is the only local package here that is built with a context, and it gets
        // the application context rather than an activity.
        packages.add(new LenelPackage(lenelContext));

        packages.add(new InAppUpdatePackage());
        packages.add(new BackgroundUpdatePackage());
        packages.add(new SecurityPackage());
        packages.add(new IntentLauncherPackage());
        packages.add(new RNSaltoPackage());

        return packages;
    }

    @Override
    public final String getJSMainModuleName() {
        return "index";
    }

    @Override
    public final String getJSBundleFile() {
        // The bundle location is whatever CodePush reports rather than a fixed asset name, so the
        // host loads the bundle CodePush has chosen.
        return CodePush.getJSBundleFile();
    }
}
