/*
 * Supplies the application and logger from a client connection's query context to code expecting
 * an AppProvider. The constructor reads both from connection.client.connection once. It also
 * records whether log level 2 is enabled at that moment, so later level changes are not reflected
 * in debugEnabled.
 */
package app.transaction2;

import android.app.Application;

import format.Formatter2;

import client.internal.AppProvider;

import logging.ExtendedLogger;

import app.discovery.QueryContext;

public final class ApplicationModule implements AppProvider {
    @Override
    public final Application getApplication() {
        return this.application;
    }

    @Override
    public final ExtendedLogger getLog() {
        return this.log;
    }

    @Override
    public final String toString() {
        return Formatter2.describe(this, new Object[0], false);
    }

    public final Application application;

    public ApplicationModule(ClientConnection connection) {
        QueryContext context = connection.client.connection;
        this.application = context.application;
        this.log = context.log;
        this.debugEnabled = log.isEnabled(2);
    }

    public final ExtendedLogger log;

    public final boolean debugEnabled;
}
