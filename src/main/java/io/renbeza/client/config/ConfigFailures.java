/*
 * Integer failure codes for configuration and login outcomes, with a shared INSTANCE of the holder
 * class.
 */
package io.renbeza.client.config;

import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.RenbezaApp;

public final class ConfigFailures {

    public static final ConfigFailures INSTANCE = new ConfigFailures();

    public static final int LOGIN_FAILED = 2000;
    /**
     * Holds the same value as LOGIN_FAILED, 2000, so the two codes cannot be told apart and cannot
     * both appear as case labels in one switch.
     */
    public static final int LOGIN_INVALID_CREDENTIALS = LOGIN_FAILED;
    public static final int LOGIN_LOCKED = 2100;
    public static final int LOGIN_INCOMPLETE = 2200;
    public static final int LOGIN_FAILURE = 2300;
    /**
     * Only reported by Renbeza app 2.2.4 or later.
     */
    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4")
    public static final int STORE_NOT_FOUND = 2400;
    public static final int AUTHENTICATION_REQUIRED = 2900;
    public static final int CONFIGURATION_REQUIRED = 2950;

}
