package io.renbeza.client.domain;

/**
 * The known transaction states. A transaction still PROCESSING may change; the other states are
 * final. A state of another name is unknown.
 */
public enum TransactionStates implements TransactionState {

    PROCESSING(false),
    COMPLETED(true),
    DECLINED(true),
    CANCELLED(true),
    FAILED(true);

    TransactionStates(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public final boolean isFinal;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public boolean getUnknown() {
        return false;
    }

    @Override
    public boolean getFinal() {
        return isFinal;
    }
}
