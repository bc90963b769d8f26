/*
 * Computes one string about the host app each time it is invoked, chosen by kind2. Kind 0 gives
 * the Android ID and kinds 1 and 2 strip the app label and the readAppVersion text from each
 * other. Kind 3 gives the installing package, and any other kind gives the platform version. The
 * owner AppSdkInfo supplies the application context, ApplicationInfo and package name, and they
 * are read afresh on every call.
 */
package app.dispatch2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import client.internal.ClientSupport;

// Each kind lazily computes one detail of the app.
public final class AppInfoSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind2;
    public final AppSdkInfo owner;

    @Override
    public final Object invoke() {
        // Any throwable, including checked package-manager exceptions, leaves invoke unwrapped
        // through rethrow.
        try {
            switch (kind2) {
                case 0:
                    return ClientSupport.getAndroidId(owner.application);
                case 1: {
                    AppSdkInfo info = owner;
                    ApplicationInfo applicationInfo = info.applicationInfo;
                    // A blank loaded label falls back to nonLocalizedLabel, and replace then
                    // removes every case-sensitive occurrence of the readAppVersion text from it.
                    CharSequence label = applicationInfo.loadLabel(info.application.getPackageManager());
                    // Cases 1 and 2 pass the label and the full name to kotlin.text.StringsKt.replace in opposite
                    // order.
                    return kotlin.text.StringsKt.replace((kotlin.text.StringsKt.isBlank(label) ? applicationInfo.nonLocalizedLabel : label).toString(),
                            AppSdkInfo.readAppVersion(info), "", false);
                }
                case 2: {
                    AppSdkInfo info = owner;
                    String fullName = AppSdkInfo.readAppVersion(info);
                    ApplicationInfo applicationInfo = info.applicationInfo;
                    CharSequence label = applicationInfo.loadLabel(info.application.getPackageManager());
                    // Example: with label "Shop" and readAppVersion returning "Shop 2.1", this
                    // case yields " 2.1", while case 1 returns "Shop" unchanged because "Shop 2.1"
                    // never occurs inside "Shop".
                    return kotlin.text.StringsKt.replace(fullName, (kotlin.text.StringsKt.isBlank(label) ? applicationInfo.nonLocalizedLabel : label).toString(), "", false);
                }
                case 3: {
                    AppSdkInfo info = owner;
                    String packageName = info.packageName;
                    Context context = info.application;
                    String app;
                    // API 30 and above use getInstallSourceInfo and older releases use
                    // getInstallerPackageName; a null result from either becomes "N/A".
                    if (Build.VERSION.SDK_INT >= 30) {
                        app = context.getPackageManager().getInstallSourceInfo(packageName).getInstallingPackageName();
                    } else {
                        app = context.getPackageManager().getInstallerPackageName(packageName);
                    }
                    if (app == null) {
                        app = "N/A";
                    }
                    return app;
                }
                default:
                    return owner.getPlatformVersion().toString();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public AppInfoSupplier(AppSdkInfo appSdkInfo, int id) {
        // Arity 0 matches Function0.
        super(0);
        this.kind2 = id;
        this.owner = appSdkInfo;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked exceptions need no
        // throws clause; the RuntimeException return type only lets callers write throw
        // rethrow(...), since this method never returns.
        throw (T) thrown;
    }
}
