package io.renbeza.client.domain;

/**
 * Identifies a loyalty card.
 *
 * @see LoyaltyToken
 */
public interface LoyaltyId {

    /** The id of the loyalty card. */
    String getId();

}
