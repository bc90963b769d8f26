/*
 * Exposes a RenbezaClient's application and logger through AppProvider, reading both once at
 * construction.
 */
package app.dispatch2;

import android.app.Application;

import io.renbeza.client.ClientOptions;
import io.renbeza.client.LogOptions;

import app.logging.TaggedLogger;
import client.internal.AppProvider;
import logging.ExtendedLogger;

public final class ClientContext implements AppProvider {
    public final Application application;
    public final TaggedLogger log;

    @Override
    public final Application getApplication() {
        return application;
    }
    @Override
    public final ExtendedLogger getLog() {
        return log;
    }

    /**
     * Both values are captured here, so a logger that the client returns later is not seen by this
     * context.
     */
    public ClientContext(RenbezaClient client) {
        ClientOptions options = client.options;
        this.application = options.getApplication();
        LogOptions logOpts = options.getLogOptions();
        if (logOpts != null) logOpts.getLogLevel();
        this.log = client.getLog();
    }
}
