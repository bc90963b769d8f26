package io.renbeza.client;

/**
 * Who made a transaction: the PoS app through this SDK, or the Renbeza app itself. Each entity
 * belongs to a {@link Tier}.
 */
public enum Entity {

    /** The PoS app, on the client side. */
    POS(Tier.LOCAL),
    /** The Renbeza app. */
    RENBEZA(Tier.REMOTE);

    Entity(Tier tier) {
        this.tier = tier;
    }

    public final Tier tier;

    /** The tier of this entity. */
    public final Tier getTier() {
        return tier;
    }
}
