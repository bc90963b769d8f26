package io.renbeza.client.domain;

import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.Outcome;
import io.renbeza.client.meta.ShortLived;
import io.renbeza.client.meta.RenbezaApp;

/** A short lived token used to reference a loyalty card. */
@ShortLived
public interface LoyaltyToken extends LoyaltyId {

    /** The AID of the loyalty card. */
    @Compatibility(version = "1.4.2", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    Aid getAid();

    /** The partial PAN of the loyalty card. */
    @Compatibility(version = "1.4.2", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    String getPartialPan();

    /** The token of the loyalty card. */
    String getToken();

    /** The payment scheme of the loyalty card. */
    Scheme getScheme();

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    /** The id of this token, which is its token. */
    default String getId() {
        // The token string serves as the LoyaltyId id. The AID and partial PAN may be null on
        // older Renbeza apps.
        return getToken();
    }

}
