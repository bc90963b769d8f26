package client.internal;

import android.app.Application;

import logging.LogProvider2;

/**
 * Provides the {@link #getApplication()} method to get the application.
 */
public interface AppProvider extends LogProvider2 {

    /**
     * Returns the application.
     *
     * @return the application
     */
    public Application getApplication();

}
