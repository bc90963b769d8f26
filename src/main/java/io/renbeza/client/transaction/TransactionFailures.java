package io.renbeza.client.transaction;

/**
 * Failure codes of transactions, from 1000 to 1999 (see TransactionUtil).
 */
public final class TransactionFailures {

    public static final TransactionFailures INSTANCE = new TransactionFailures();

    public static final int DECLINED = 1000;
    /** Declined as a duplicate of an earlier transaction. */
    public static final int DUPLICATED = 1010;
    public static final int CANCELLED = 1100;
    public static final int FAILED = 1200;
    /** The transaction did not complete; its outcome is not known. */
    public static final int INCOMPLETE = 1300;
    /** The payment service provider does not support storing the card. */
    public static final int STORE_CARD_NOT_SUPPORTED = 1500;
    /** Storing the card was cancelled by the end-user. */
    public static final int STORE_CARD_CANCELLED = 1510;
    /** The payment service provider failed to store the card. */
    public static final int STORE_CARD_FAILED = 1550;
    public static final int SURCHARGE_NOT_CONFIRMED = 1600;

}
