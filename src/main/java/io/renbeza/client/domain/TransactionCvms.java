package io.renbeza.client.domain;

/**
 * The known cardholder verification methods. A method of another name is unknown.
 */
public enum TransactionCvms implements TransactionCvm {

    /** No verification. */
    NONE,
    /** A PIN was entered. */
    PIN,
    /** The cardholder signed. */
    SIGNATURE;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public boolean getUnknown() {
        return false;
    }
}
