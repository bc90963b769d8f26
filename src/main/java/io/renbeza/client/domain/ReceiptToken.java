package io.renbeza.client.domain;

import io.renbeza.client.meta.ShortLived;

/**
 * A short lived token used to reference a receipt.
 */
@ShortLived
public interface ReceiptToken extends ReceiptId {

    /** A string representation of this token. */
    String getToken();

    /** The payment scheme this receipt pertains to. */
    Scheme getScheme();

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    /** The id of this token, which is its token. */
    default String getId() {
        // The receipt id is the token string itself. Transaction.getReceiptId hands out this
        // token.
        return getToken();
    }

}
