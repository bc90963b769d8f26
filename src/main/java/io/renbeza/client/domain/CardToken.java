package io.renbeza.client.domain;

import io.renbeza.client.meta.ShortLived;

/**
 * A card token issued by a PSP (payment service provider).
 */
@ShortLived
public interface CardToken {

    /**
     * Returns the id (token) of this card token.
     *
     * @return the id (token) of this card token
     */
    String getToken();

    /**
     * Returns the PSP (payment service provider) that issued this card token.
     *
     * @return the PSP
     */
    PaymentServiceProvider getProvider();

    /**
     * Returns the PSP (payment service provider) that issued this card token.
     *
     * @return the PSP
     */
    default PaymentServiceProvider getPaymentServiceProvider() {
        // Alias for getProvider. Override only getProvider and both stay consistent.
        return getProvider();
    }

    /**
     * Compares this card token to that card token, strictly if {@code strict} is {@code true}.
     */
    boolean equals(Object that, boolean strict);

    /**
     * hashCode must agree with the plain equals, not with the strict overload.
     */
    @Override
    int hashCode();

    @Override
    boolean equals(Object that);

}
