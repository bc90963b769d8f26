/*
 * Holds the SDK and host app identity reported for a remote tier descriptor, plus a version used
 * for feature checks.
 */
package app.dispatch2;

import io.renbeza.client.Tier;
import io.renbeza.client.domain.RenbezaTarget;

public final class SdkDetails extends BaseDescriptor {

    public final Version version;
    public final String sdkName;
    public final String sdkVersion;
    public final String sdk;
    public final String appId;
    public final String appName;
    public final String appPackage;
    public final String appVersion;
    public final RenbezaTarget target;

    public SdkDetails(Version version, String sdkName, String sdkVersion, int sdkCode, String appPackage, String appId, String appName, String appVersion, RenbezaTarget target) {
        super(Tier.REMOTE);
        this.version = version;
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.appPackage = appPackage;
        this.appId = appId;
        this.appName = appName;
        this.appVersion = appVersion;
        this.target = target;
        // The sdk label joins name and version and appends a nonzero code in parentheses, so core,
        // 1.2 and code 7 give core: 1.2 (7), while code 0 gives core: 1.2.
        String sdk = sdkName + ": " + sdkVersion;
        if (sdkCode != 0) sdk += " (" + sdkCode + ')';
        this.sdk = sdk;
    }

    @Override
    public final String getSdkName() {
        return this.sdkName;
    }

    @Override
    public final String getSdkVersion() {
        return this.sdkVersion;
    }

    @Override
    public final String getSdk() {
        return this.sdk;
    }

    @Override
    public final String getAppId() {
        return this.appId;
    }

    @Override
    public final String getAppName() {
        return this.appName;
    }

    @Override
    public final String getAppPackage() {
        return this.appPackage;
    }

    @Override
    public final String getAppVersion() {
        return appVersion;
    }

    @Override
    public final boolean sdkVersionAtLeast(int major, int minor, int point) {
        // True when compareVersion ranks the stored version at or above the given major, minor and
        // point.
        Version version = new Version(major, minor, point);
        return this.version.compareVersion(version) >= 0;
    }
}
