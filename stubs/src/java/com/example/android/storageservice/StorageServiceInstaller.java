// Stand-in for the separate storage app: installs it on the Robolectric "device" as Android
// would an installed app: the package with its launcher activity, the service that answers
// bindService, and the provider under its authority.
package com.example.android.storageservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class StorageServiceInstaller {
    public static void install() {
        Application application = RuntimeEnvironment.getApplication();
        String pkg = StorageService.PACKAGE;
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        packages.installPackage(info);

        ComponentName welcome = new ComponentName(pkg, WelcomeActivity.class.getName());
        packages.addActivityIfNotPresent(welcome);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(welcome, launcher);

        ComponentName service = new ComponentName(pkg, StorageService.class.getName());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(StorageService.ACTION_BIND));
        Intent bind = new Intent(StorageService.ACTION_BIND).setPackage(pkg);
        // Unlike Android, which creates the service when something first binds to it, this creates
        // the service and obtains its binder once, here at install time, and hands that same
        // binder to bindService calls made with this intent.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                Robolectric.buildService(StorageService.class, bind).create().get().onBind(bind));

        ProviderInfo provider = new ProviderInfo();
        provider.authority = DriveProvider.AUTHORITY;
        provider.packageName = pkg;
        provider.name = DriveProvider.class.getName();
        Robolectric.buildContentProvider(DriveProvider.class).create(provider);
    }
}
