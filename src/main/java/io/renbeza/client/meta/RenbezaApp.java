package io.renbeza.client.meta;

/**
 * How a Compatibility version is compared with the version of the Renbeza app.
 */
public enum RenbezaApp {

  LessThan,

  GreaterThan,

  GreaterOrEqualThan

}
