/*
 * Holds a password as an int array until a RenbezaKey encrypts it into an EncryptedPassword. It
 * can be built from chars through ClientUtil.fromCharArray, directly from ints, or from another
 * instance whose array is copied and then overwritten.
 */
package io.renbeza.client.domain;

import io.renbeza.client.ClientUtil;
import io.renbeza.client.RenbezaKey;

import java.util.Arrays;

import client.internal.RandomFiller;

public final class LateEncryptedPassword extends RenbezaPassword {

    public LateEncryptedPassword(final char[] password, boolean secure) {
        this(ClientUtil.fromCharArray(password, secure));
    }

    public LateEncryptedPassword(final LateEncryptedPassword password) {
        // After the copy, the source's array is filled with random ints, so the source no longer
        // holds the password.
        this(copyAndFill(password.getPassword()));
    }

    /** Returns a copy of the given password, then fills the original array. */
    private static int[] copyAndFill(final int[] password) {
        final int[] copy = Arrays.copyOf(password, password.length);
        RandomFiller.fillInts(password);
        return copy;
    }

    public LateEncryptedPassword(final int[] password) {
        super(password);
    }

    public EncryptedPassword encrypt(final RenbezaKey key) {
        // The result keeps both the encrypted ints and the key used.
        return new EncryptedPassword(key.encrypt(getPassword()), key);
    }

}
