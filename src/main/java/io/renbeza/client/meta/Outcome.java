package io.renbeza.client.meta;

/**
 * What a Compatibility constraint gives when the Renbeza app version matches it.
 */
public enum Outcome {

  SUPPORTED,

  UNSUPPORTED,

  FAILURE,

  NULL,

  DEFAULT

}
