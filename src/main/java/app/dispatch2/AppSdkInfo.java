/*
 * Collects the host app's identity, the device's Android build level and the SDK's own name and
 * version into one descriptor at the LOCAL tier. Cheap values are read in the constructor from the
 * Application and its ApplicationInfo. The app name, app version, platform info, capability cache,
 * SDK version and platform version sit in Kotlin Lazy holders that are filled on first access, and
 * the getters unwrap those holders. readAppVersion is a static helper that reads a display version
 * for the package from the PackageManager.
 */
package app.dispatch2;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.renbeza.client.Tier;

import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import logging.DefaultSupplier;
import text.BinaryFormat;

public final class AppSdkInfo extends BaseDescriptor {
    public final Application application;
    public final ApplicationInfo applicationInfo;
    public final String appId;
    public final Object appNameLazy;
    public final Object appVersionLazy;
    public final String packageName;

    public final Lazy platformInfo;

    public final Object capabilityCache;

    public final String sdkName;
    public final Object sdkVersionLazy;
    public final Object platformVersionLazy;
    public final String sdkDescription;

    public final int sdkInt;
    public final boolean isPreview;
    public final int targetSdk;
    public final boolean needsCompat;
    // The app's Linux user id, by which the Renbeza app can tell the client (it can check it against the
    // binder's calling uid); trusted when this process runs under it.
    public final int clientId;
    public final boolean clientIdTrusted;

    public AppSdkInfo(Application application, String appId) {
        super(Tier.LOCAL);
        this.application = application;
        this.applicationInfo = application.getApplicationInfo();
        // A null or blank appId is stored as null, so getAppId never returns a blank id.
        this.appId = appId == null || BinaryFormat.isBlank(appId) ? null : appId;
        this.sdkInt = Build.VERSION.SDK_INT;
        // PREVIEW_SDK_INT is non-zero only on preview builds of the platform.
        this.isPreview = Build.VERSION.PREVIEW_SDK_INT != 0;
        this.targetSdk = applicationInfo.targetSdkVersion;
        // True when either the target or the minimum SDK is below API 23 (M); for example, minSdk
        // 21 with target 34 still sets it.
        this.needsCompat = targetSdk < Build.VERSION_CODES.M || applicationInfo.minSdkVersion < Build.VERSION_CODES.M;
        this.packageName = application.getPackageName();
        this.clientId = applicationInfo.uid;
        this.clientIdTrusted = clientId == android.os.Process.myUid();
        // PUBLICATION mode lets racing threads each run the supplier but keeps only the first
        // result; the AppInfoSupplier kind number picks which value it builds.
        this.appNameLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new AppInfoSupplier(this, 1));
        this.appVersionLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new AppInfoSupplier(this, 2));
        // Uses Kotlin's default synchronized mode, so the supplier runs under a lock rather than
        // racing.
        this.platformInfo = LazyKt.lazy(new AppInfoSupplier(this, 3));
        // NONE mode does no locking, so this holder must not be first read from two threads at
        // once.
        this.capabilityCache = LazyKt.lazy(LazyThreadSafetyMode.NONE, new AppInfoSupplier(this, 0));
        this.sdkName = "Renbeza AppSwitch SDK";
        this.sdkVersionLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new AppInfoSupplier(this, 4));
        this.platformVersionLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, DefaultSupplier.CALLER);
        // getSdkVersion forces sdkVersionLazy here, so this line must stay after that field's
        // assignment; otherwise it would dereference a null field.
        this.sdkDescription = "Renbeza AppSwitch SDK: " + getSdkVersion();
    }

    public final Version getPlatformVersion() {
        return (Version) ((Lazy) platformVersionLazy).getValue();
    }

    /**
     * Compares the platform version, not the app's version, with major.minor.revision; a
     * compareVersion result of zero or more counts as reached.
     */
    @Override public boolean sdkVersionAtLeast(int major, int minor, int revision) {
        return getPlatformVersion().compareVersion(new Version(major, minor, revision)) >= 0;
    }

    @Override public String getAppId() {
        return appId;
    }

    @Override public String getAppName() {
        return (String) ((Lazy) appNameLazy).getValue();
    }

    @Override public String getAppPackage() {
         return packageName;
    }

    @Override public String getAppVersion() {
        return (String) ((Lazy) appVersionLazy).getValue();
    }

    @Override public String getSdk() {
        return sdkDescription;
    }

    @Override public String getSdkName() {
        return sdkName;
    }

    @Override public String getSdkVersion() {
        return (String) ((Lazy) sdkVersionLazy).getValue();
    }

    /**
     * Returns the package's versionName, falling back to its version code as text; throws
     * NameNotFoundException if the package manager has no entry for packageName.
     */
    public static final String readAppVersion(AppSdkInfo sdkInfo) throws PackageManager.NameNotFoundException {
        String packageName = sdkInfo.packageName;
        Context context = sdkInfo.application;
        String version;
        Number code;
        int sdk = Build.VERSION.SDK_INT;
        PackageInfo pkg;
        // API 33 and later take the flags wrapped in PackageInfoFlags; older levels take the same
        // flags as a plain int.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            pkg = context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(256));
        } else {
            pkg = context.getPackageManager().getPackageInfo(packageName, 256);
        }
        version = pkg.versionName;
        // A blank versionName counts as missing: with versionName empty and versionCode 42, the
        // method returns "42".
        if (version != null && !BinaryFormat.isBlank(version)) {
            return version;
        } else {
            // getLongVersionCode exists from API 28; earlier levels only have the int versionCode.
            if (sdk >= Build.VERSION_CODES.P) {
                code = pkg.getLongVersionCode();
            } else {
                code = pkg.versionCode;
            }
            return code.toString();
        }
    }
}
