package io.renbeza.client.domain;

/**
 * The cardholder verification method (CVM) of a transaction, known by name. A method the SDK does
 * not know is {@link #getUnknown() unknown}.
 *
 * @see TransactionCvms
 */
public interface TransactionCvm {

    /** The name of this method. */
    String getName();

    /** Whether this method is not one of the {@link TransactionCvms known} ones. */
    boolean getUnknown();

}
