/*
 * For each package filter, builds an intent for obj aimed at that package and keeps it only if the
 * package manager resolves it. The constructor chooses the resolver and normalizes the filter set.
 * resolveIntents then creates each intent through SupportUtils.DEFAULT_INSTANCE, retargets it,
 * queries the resolver and collects at most one intent per filter. When nothing resolves and the
 * app cannot see all packages, it logs a message naming the resolver and the filter count.
 */
package app.discovery;

import logging.ExtendedLogger;

import app.transaction.SupportUtils;

import format.Formatter2;

import runtime.Objects2;

import app.resolve.ComponentResolver;

import text.Strings;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class ComponentQuery {
    public final Set filters;
    public final QueryContext queryContext;
    public final ComponentResolver resolver;

    public ComponentQuery(QueryContext queryContext) {
        ComponentResolver selected;
        this.queryContext = queryContext;
        // Service.class is tested against itself, so this branch is always taken and the resolver
        // is a ServiceResolver.
        if (Service.class.isAssignableFrom(Service.class)) {
            selected = new ServiceResolver(queryContext);
        } else if (Activity.class.isAssignableFrom(Service.class)) {
            selected = new ActivityResolver(queryContext);
        } else {
            if (!BroadcastReceiver.class.isAssignableFrom(Service.class)) {
                throw new IllegalArgumentException(Service.class.getName());
            }
            selected = new BroadcastResolver(queryContext);
        }
        this.resolver = selected;
        List list = queryContext.matchers;
        LinkedHashSet linkedHashSet = list != null ? new LinkedHashSet(list) : new LinkedHashSet(1, 1.0f);
        // A null or empty matcher list becomes just the wildcard, and a list holding the wildcard
        // anywhere collapses to it: [a, *, b] gives {*}. Otherwise order is kept and matchers with
        // equal fullName appear once.
        if (linkedHashSet.isEmpty()) {
            linkedHashSet.add(PackageMatchers.ANY_PACKAGE);
        } else if (linkedHashSet.contains(PackageMatchers.ANY_PACKAGE)) {
            linkedHashSet.clear();
            linkedHashSet.add(PackageMatchers.ANY_PACKAGE);
        }
        this.filters = Collections.unmodifiableSet(linkedHashSet);
    }

    public final LinkedList resolveIntents(Object obj) {
        Intent intent;
        QueryContext queryContext = this.queryContext;
        boolean verbose = queryContext.verbose;
        ExtendedLogger extendedLogger = queryContext.log;
        LinkedList linkedList = new LinkedList();
        Set<PackageMatcher> set = this.filters;
        for (PackageMatcher packageMatcher : set) {
            boolean anyPackage = Objects2.areEqual(PackageMatchers.ANY_PACKAGE, packageMatcher);
            try {
                // A specific matcher is passed only when verbose, and the wildcard always passes
                // null. If building the intent fails, the failure is logged and that filter adds
                // nothing.
                intent = SupportUtils.DEFAULT_INSTANCE.createIntent(queryContext, verbose && !anyPackage ? packageMatcher : null, obj);
            } catch (Exception e) {
                extendedLogger.logErrorMessage(6, e, "__fdaf5ef08a75f03cb116fd981106e5537839179eea9eed3ff659d4aa713c6266__%s__1c004d06630578e7349964ccccdcfdba__%s", this.resolver, this);
                intent = null;
            }
            if (intent != null) {
                if (!anyPackage) {
                    ComponentName component = intent.getComponent();
                    // Without an explicit component the intent is limited to the package. With
                    // one, the class name is kept and its package is swapped for the matcher's
                    // fullName.
                    if (component == null) {
                        intent.setPackage(packageMatcher.fullName);
                    } else {
                        intent.setComponent(new ComponentName(packageMatcher.fullName, component.getClassName()));
                    }
                }
                String packageName = queryContext.application.getPackageName();
                LinkedList linkedList2 = new LinkedList();
                for (ResolveInfo resolveInfo : (List<ResolveInfo>) this.resolver.query(intent)) {
                    String str = this.resolver.componentOf(resolveInfo).packageName;
                    // In verbose mode, matches in this app's own package are dropped. Each kept
                    // match becomes a copy of the intent pinned to that match's package.
                    if (!verbose || !Objects2.areEqual(packageName, str)) {
                        linkedList2.add(new Intent(intent).setPackage(str));
                    }
                }
                // Only the first remaining match per filter is kept.
                Intent intent2 = linkedList2.isEmpty() ? null : (Intent) linkedList2.get(0);
                if (intent2 != null) {
                    linkedList.add(intent2);
                }
            }
        }
        if (linkedList.isEmpty()) {
            Context context = queryContext.application;
            // Target SDK above 29 without QUERY_ALL_PACKAGES granted (0 is PERMISSION_GRANTED)
            // limits which packages queries can see, which may explain an empty result; the
            // message is logged only when the result is empty.
            if (context.getApplicationInfo().targetSdkVersion > 29 && context.checkSelfPermission("android.permission.QUERY_ALL_PACKAGES") != 0) {
                extendedLogger.logWith(5, "__fdc65b39d5651b5dae0506f7150b64c1__%s__c163d07409a7859b2f8ebfebe14d60c9347add1a0384be7bfb4bd93d973dea1449d3c49f9a4eb2d6c34fa7696fe82d22__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", this.resolver, Strings.wrap("[", set.size(), "]"), this);
            }
        }
        return linkedList;
    }

    public final String toString() {
        QueryContext queryContext = this.queryContext;
        Context context = queryContext.application;
        // The third value shown is that same visibility check.
        return Formatter2.describe(this, new Object[]{queryContext, this.resolver, Boolean.valueOf(context.getApplicationInfo().targetSdkVersion > 29 && context.checkSelfPermission("android.permission.QUERY_ALL_PACKAGES") != 0)}, false);
    }
}
