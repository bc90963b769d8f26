// The Renbeza payment app on the Robolectric device: installs its stand-in (io.renbeza.sandbox, see
// stubs/io/renbeza/sandbox) into the package manager as a device would have it installed: the
// package, its service with the intent filter of the SDK's actions, and its launcher activity
// (MAIN + LAUNCHER, for getLaunchIntentForPackage). bindService hands the binder of a created
// stand-in service to whoever binds it, so the SDK's discovery and binding reach it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import io.renbeza.sandbox.SandboxApp;
import io.renbeza.sandbox.ServerService;

public final class PaymentApp {

    private PaymentApp() {
    }

    /** Installs the payment app; returns its (created) service, which keeps what it was asked. */
    public static ServerService install(Application app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());

        ApplicationInfo application = new ApplicationInfo();
        application.packageName = SandboxApp.PACKAGE;
        application.nonLocalizedLabel = SandboxApp.LABEL;
        application.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = SandboxApp.PACKAGE;
        info.versionName = SandboxApp.VERSION_NAME;
        info.applicationInfo = application;
        packages.installPackage(info);

        ServiceInfo service = packages.addServiceIfNotPresent(SandboxApp.SERVICE);
        service.exported = true;
        packages.addOrUpdateService(service);
        packages.addIntentFilterForService(SandboxApp.SERVICE, SandboxApp.serviceFilter(app));

        ActivityInfo launcher = packages.addActivityIfNotPresent(SandboxApp.LAUNCHER);
        launcher.exported = true;
        packages.addIntentFilterForActivity(SandboxApp.LAUNCHER, SandboxApp.launcherFilter());

        Intent bind = new Intent().setComponent(SandboxApp.SERVICE);
        ServerService server = Robolectric.buildService(SandboxApp.SERVICE_CLASS, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(SandboxApp.SERVICE, server.onBind(bind));
        return server;
    }
}
