package io.renbeza.client.domain;

/**
 * The acquirer of a transaction: its id, its name and the payment processor it works through.
 */
public interface Acquirer {

    /** The identifier of this acquirer. */
    String getId();

    /** The name of this acquirer. */
    String getName();

    /** The payment processor of this acquirer. */
    PaymentProcessor getProcessor();

}
