package io.renbeza.client.domain;

/**
 * The state of a transaction, known by name. A state the SDK does not know is {@link
 * #getUnknown() unknown}.
 *
 * @see TransactionStates
 */
public interface TransactionState {

    /** The name of this state. */
    String getName();

    /** Whether this state is not one of the {@link TransactionStates known} ones. */
    boolean getUnknown();

    /** Whether a transaction in this state does not change any more. */
    boolean getFinal();

}
