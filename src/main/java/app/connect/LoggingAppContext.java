package app.connect;

import app.discovery.ActivityResolver;
import app.discovery.BroadcastResolver;
import app.discovery.ComponentQuery;
import app.discovery.QueryContext;

import logging.ExtendedLogger;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;

/**
 * What a ServiceConnector works with: the application that binds, its log, the query that finds
 * the components to bind, the name of their kind (the prefix of the connector's failure texts) and
 * how long a bind may take.
 */
public final class LoggingAppContext {
    public final ComponentQuery query;
    public final Application application;
    public final ExtendedLogger logger;
    public final String logSuffix;

    /** A bind that has not connected after this many ms fails. */
    public final long timeoutMillis;

    public LoggingAppContext(QueryContext queryContext, ComponentQuery query) {
        this.query = query;
        this.application = queryContext.application;
        this.logger = queryContext.log;
        // The kind of component that the query resolves: "Service" for the payment app's service.
        Class kind = query.resolver instanceof ActivityResolver ? Activity.class
                : query.resolver instanceof BroadcastResolver ? BroadcastReceiver.class : Service.class;
        this.logSuffix = kind.getSimpleName();
        this.timeoutMillis = 10000L;
    }
}
