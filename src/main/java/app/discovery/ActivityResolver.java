package app.discovery;

import client.internal.AppProvider;

import app.resolve.ComponentResolver;

import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public final class ActivityResolver extends ComponentResolver {
    public ActivityResolver(AppProvider appProvider) {
        super(appProvider);
    }

    @Override // app.resolve.ComponentResolver
    public final ComponentInfo componentOf(ResolveInfo resolveInfo) {
        // Activities resolve with their info in activityInfo.
        return resolveInfo.activityInfo;
    }

    @Override // app.resolve.ComponentResolver
    public final List query(Intent intent) {
        // From API 33 the ResolveInfoFlags overload is used; both pass no flags.
        if (Build.VERSION.SDK_INT >= 33) {
            return ((AppProvider) this.provider).getApplication().getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
        }
        return ((AppProvider) this.provider).getApplication().getPackageManager().queryIntentActivities(intent, 0);
    }
}
