package client.internal;

import android.app.Application;

import logging.LogProvider;

/**
 * Provides the {@link #getApplication()} method to get the application.
 */
public interface AppProvider extends LogProvider {

    /**
     * Returns the application.
     *
     * @return the application
     */
    public Application getApplication();

}
