package io.renbeza.client.domain;

/**
 * Identifies a receipt.
 *
 * @see ReceiptToken
 */
public interface ReceiptId {

    /** The id of the receipt. */
    String getId();

}
