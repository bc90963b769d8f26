/*
 * Stores a password as an int array together with the name of the key it belongs to. Char and byte
 * buffers are converted by ClientUtil, which also receives the filled flag. Int buffers are copied
 * here and, when filled is set, the caller's array is overwritten with random values. The shorter
 * constructors pass filled as true, and those taking a RenbezaKey derive the name through
 * Companion.name.
 */
package io.renbeza.client.domain;

import io.renbeza.client.ClientUtil;
import io.renbeza.client.RenbezaKey;
import io.renbeza.client.RenbezaKeyTypes;

import java.util.Arrays;

import client.internal.RandomFiller;

/**
 * The key name is checked to belong to a PASSWORD key only when a RenbezaKey is given; the String
 * constructors take keyName as is.
 */
public final class EncryptedPassword extends RenbezaPassword {

    public static final Companion Companion = new Companion();

    public final String keyName;

    public EncryptedPassword(char[] buffer, RenbezaKey key) {
        this(buffer, key, true);
    }

    public EncryptedPassword(char[] buffer, RenbezaKey key, boolean filled) {
        this(ClientUtil.fromHexArray(buffer, filled), Companion.name(key));
    }

    public EncryptedPassword(int[] buffer, RenbezaKey key) {
        this(buffer, key, true);
    }

    public EncryptedPassword(int[] buffer, RenbezaKey key, boolean filled) {
        // Arguments run left to right, so with filled set the caller's array is already
        // overwritten before name(key) can throw for a non-PASSWORD key.
        this(copyAndFill(buffer, filled), Companion.name(key));
    }

    public EncryptedPassword(byte[] buffer, RenbezaKey key) {
        this(buffer, key, true);
    }

    public EncryptedPassword(byte[] buffer, RenbezaKey key, boolean filled) {
        this(ClientUtil.fromByteArray(buffer, filled), Companion.name(key));
    }

    public EncryptedPassword(byte[] buffer, String keyName, boolean filled) {
        this(ClientUtil.fromByteArray(buffer, filled), keyName);
    }

    public EncryptedPassword(int[] buffer, String keyName) {
        // Hands the array to RenbezaPassword as given, without the copy that the other int[] paths
        // make.
        super(buffer);
        this.keyName = keyName;
    }

    public EncryptedPassword(EncryptedPassword password) {
        // Because filled is true, the array returned by the source's getPassword is overwritten
        // after it has been copied.
        this(copyAndFill(password.getPassword(), true), password.keyName);
    }

    public final String getName() {
        return keyName;
    }

    public static final class Companion {

        public final String name(RenbezaKey key) {
            if (key.getType() != RenbezaKeyTypes.PASSWORD) {
                throw new IllegalArgumentException("!" + key);
            }
            return key.getName();
        }
    }

    // Returns a copy of the buffer, wiping the original when filled is set.
    private static int[] copyAndFill(int[] buffer, boolean filled) {
        int[] copy = Arrays.copyOf(buffer, buffer.length);
        if (filled) {
            // Copying before filling matters, since in the reverse order the copy would hold
            // random values; a null buffer fails earlier, at buffer.length.
            RandomFiller.fillInts(buffer);
        }
        return copy;
    }

}
