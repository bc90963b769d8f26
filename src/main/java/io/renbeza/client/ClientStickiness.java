package io.renbeza.client;

/**
 * How long the connection to the Renbeza app is kept alive by pings; NONE sends no pings.
 */
public enum ClientStickiness {

    NONE,

    LOW,

    MEDIUM,

    HIGH,

    MAXIMUM

}
