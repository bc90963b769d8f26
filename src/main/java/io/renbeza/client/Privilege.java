package io.renbeza.client;

import client.internal.Named;

/**
 * A privilege of the Renbeza account, known by its name. A name that no Privileges constant has is
 * unknown.
 */
public interface Privilege extends Named {

    boolean getUnknown();

}
