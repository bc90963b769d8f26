/*
 * Carries a component query's application, logger, verbose flag and optional package matchers,
 * taken from a ClientContext. It is also the AppProvider that resolvers use to reach the package
 * manager.
 */
package app.discovery;

import logging.ExtendedLogger;

import client.internal.AppProvider;

import app.dispatch2.ClientContext;

import collections.ArrayUtil;

import format.Formatter2;

import android.app.Application;

import java.util.List;

public final class QueryContext implements AppProvider {
    public final Application application;
    public final ExtendedLogger log;
    public final boolean verbose;
    public final List matchers;

    public QueryContext(ClientContext clientContext, PackageMatcher[] packageMatcherArr) {
        this.application = clientContext.application;
        this.log = clientContext.log;
        // Always true here, so queries pass specific matchers into intent creation and drop this
        // app's own matches.
        this.verbose = true;
        // An empty array becomes null, which the query turns into the wildcard-only filter.
        this.matchers = packageMatcherArr.length == 0 ? null : ArrayUtil.asList(packageMatcherArr);
    }

    @Override // client.internal.AppProvider
    public final Application getApplication() {
        return this.application;
    }

    @Override // client.internal.AppProvider
    public final ExtendedLogger getLog() {
        return this.log;
    }

    public final String toString() {
        return Formatter2.describe(this, new Object[0], false);
    }
}
