package io.renbeza.client.domain;

/**
 * Which Renbeza app a client works with: the production app, the sandbox app, or {@link #ANY}
 * whichever is found.
 */
public enum RenbezaTarget {

    ANY,
    PRODUCTION,
    SANDBOX

}
