package io.renbeza.client.domain;

/**
 * A PSP (payment service provider), for example the issuer of a {@link CardToken}.
 */
public interface PaymentServiceProvider {

    /** The identifier of this provider. */
    String getId();

    /** The name of this provider. */
    String getName();

}
