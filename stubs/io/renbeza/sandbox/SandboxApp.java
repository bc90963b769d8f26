// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), a device-side host that can't be
// had here: what a device has installed for it. The start and the tests install this into
// Robolectric's package manager (host.PaymentApp): the package, its service with the intent filter
// that the SDK's discovery queries, and a launcher activity for getLaunchIntentForPackage.
package io.renbeza.sandbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.renbeza.client.R;

public final class SandboxApp {
    public static final String PACKAGE = "io.renbeza.sandbox";
    public static final String LABEL = "Renbeza Sandbox (stand-in)";
    public static final String VERSION_NAME = "stand-in";

    /**
     * The name under which the payment app declares its service: the SDK's discovery builds it from
     * the base package ("io.renbeza" + ".ServerService", app.transaction.SupportUtils.createIntent).
     * ServerService serves it.
     */
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, "io.renbeza.ServerService");
    public static final Class<ServerService> SERVICE_CLASS = ServerService.class;

    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, LauncherActivity.class.getName());
    public static final Class<LauncherActivity> LAUNCHER_CLASS = LauncherActivity.class;

    private SandboxApp() {
    }

    /** The SDK's actions, from its resources: config and transaction. */
    public static String[] actions(Context context) {
        return new String[]{context.getString(R.string.renbeza__action_config),
                context.getString(R.string.renbeza__action_transaction)};
    }

    /**
     * The service's filter: the SDK's actions with its URIs (scheme://path/..., as the SDK's
     * discovery builds them for a path).
     */
    public static IntentFilter serviceFilter(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions(context)) {
            filter.addAction(action);
        }
        filter.addDataScheme(context.getString(R.string.renbeza__uri_scheme));
        filter.addDataAuthority(context.getString(R.string.renbeza__uri_path_config), null);
        filter.addDataAuthority(context.getString(R.string.renbeza__uri_path_transaction), null);
        return filter;
    }

    /** MAIN + LAUNCHER, which getLaunchIntentForPackage looks for. */
    public static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }
}
