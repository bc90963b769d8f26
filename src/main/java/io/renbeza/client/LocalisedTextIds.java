package io.renbeza.client;

import java.util.Arrays;

/**
 * Ids of the texts and titles that a transaction request can set for the Renbeza app's screens.
 */
public final class LocalisedTextIds {

    /** The default text, which may name card variables ("@{card...}"). */
    public static final int DEFAULT = 100;

    /** The second default text. */
    public static final int DEFAULT_SECONDARY = 110;

    /** The text shown when storing a card. */
    public static final int STORE_CARD = 200;

    private static final int[] ids = {DEFAULT, DEFAULT_SECONDARY, STORE_CARD};

    private LocalisedTextIds() {
    }

    public static boolean contains(int textId) {
        return Arrays.stream(ids).anyMatch(id -> id == textId);
    }

}
