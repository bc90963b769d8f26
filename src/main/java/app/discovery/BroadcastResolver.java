/*
 * Finds broadcast receivers that match an intent, using the package manager of the provider's
 * application.
 */
package app.discovery;

import client.internal.AppProvider;

import app.resolve.ComponentResolver;

import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public final class BroadcastResolver extends ComponentResolver {
    public BroadcastResolver(AppProvider appProvider) {
        super(appProvider);
    }

    @Override // app.resolve.ComponentResolver
    public final ComponentInfo componentOf(ResolveInfo resolveInfo) {
        // For receiver matches, ResolveInfo keeps the component details in activityInfo.
        return resolveInfo.activityInfo;
    }

    @Override // app.resolve.ComponentResolver
    public final List query(Intent intent) {
        // From API 33 the flags go through ResolveInfoFlags, and earlier releases take the int
        // overload; both ask for no extra flags.
        if (Build.VERSION.SDK_INT >= 33) {
            return ((AppProvider) this.provider).getApplication().getPackageManager().queryBroadcastReceivers(intent, PackageManager.ResolveInfoFlags.of(0));
        }
        return ((AppProvider) this.provider).getApplication().getPackageManager().queryBroadcastReceivers(intent, 0);
    }
}
