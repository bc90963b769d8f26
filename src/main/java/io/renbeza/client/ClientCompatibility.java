package io.renbeza.client;

/**
 * How far the Renbeza app supports the SDK or an action, from none to full. The order matters:
 * callers take the lower of two with coerceAtMost and raise to PARTIAL with coerceAtLeast.
 */
public enum ClientCompatibility {

    NONE,

    PARTIAL,

    FULL

}
