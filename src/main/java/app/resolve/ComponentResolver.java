package app.resolve;

import client.internal.AppProvider;

import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds the installed components of one kind (services, activities or receivers) that handle an
 * intent, through the package manager of the provider's application.
 */
public abstract class ComponentResolver {
    public final Object provider;

    public ComponentResolver(AppProvider appProvider) {
        this.provider = appProvider;
    }

    /** The component info of a match: serviceInfo for services, activityInfo otherwise. */
    public abstract ComponentInfo componentOf(ResolveInfo resolveInfo);

    /** The matches of the intent, a list of ResolveInfo. */
    public abstract List query(Intent intent);
}
