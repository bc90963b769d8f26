package ipc;

/**
 * A client application as it is described to the payment app: name, version, package, vendor,
 * build and platform, and its type (0 when unset).
 */
public final class ClientInfo {
    public final String name;
    public final String version;
    public final String packageName;
    public final String vendor;
    public final String build;
    public final String platform;
    public final int type;

    public ClientInfo(String name, String version, String packageName, String vendor, String build, String platform,
            int type) {
        this.name = name;
        this.version = version;
        this.packageName = packageName;
        this.vendor = vendor;
        this.build = build;
        this.platform = platform;
        this.type = type;
    }

    public final String toString() {
        return name + " " + version + " (" + packageName + ")";
    }
}
