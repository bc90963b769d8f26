package io.renbeza.client.domain;

/**
 * The type of a transaction, known by name. A type the SDK does not know is {@link #getUnknown()
 * unknown}.
 *
 * @see TransactionTypes
 */
public interface TransactionType {

    /** The name of this type. */
    String getName();

    /** Whether this type is not one of the {@link TransactionTypes known} ones. */
    boolean getUnknown();

}
