package io.renbeza.client;

/**
 * The privileges the SDK knows; a capability lists those the account is granted.
 */
public enum Privileges implements Privilege {

    CONFIG,

    CONFIG_ADMIN,

    CONFIG_ADMIN_REMOTE,

    LOGIN,

    GET_TRANSACTIONS,

    GET_TRANSACTIONS_REMOTE,

    PURCHASE,

    PURCHASE_LATE_AMOUNT,

    REFUND,

    REFUND_LATE_AMOUNT,

    CANCELLATION,

    STORE_CARD;

    @Override
    public final String getName() {
        return name();
    }

    @Override
    public final boolean getUnknown() {
        return false;
    }

    /** Whether this is the late-amount form of a privilege: the amount is given after the request. */
    public final boolean getLate() {
        return this == PURCHASE_LATE_AMOUNT || this == REFUND_LATE_AMOUNT;
    }

}
