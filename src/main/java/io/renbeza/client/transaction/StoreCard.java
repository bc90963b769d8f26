package io.renbeza.client.transaction;

/**
 * Whether a payment also stores the card: NO, YES (the payment goes on if storing fails) or
 * YES_OR_CANCEL (it is cancelled if storing fails).
 */
public enum StoreCard {

    NO,

    YES,

    YES_OR_CANCEL

}
