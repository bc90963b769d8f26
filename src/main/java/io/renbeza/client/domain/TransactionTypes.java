package io.renbeza.client.domain;

/**
 * The known transaction types. A type of another name is unknown.
 */
public enum TransactionTypes implements TransactionType {

    PURCHASE,
    REFUND;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public boolean getUnknown() {
        return false;
    }
}
