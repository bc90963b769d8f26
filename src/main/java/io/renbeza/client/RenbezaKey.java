/*
 * Describes a key by name, type, descriptor, expiry and public key, and encrypts char, int or byte
 * arrays into bytes.
 */
package io.renbeza.client;

import java.security.PublicKey;

public interface RenbezaKey {

	Descriptor getDescriptor();

	long getExpires();

	PublicKey getPublicKey();

	byte[] getKey();

	String getName();

	byte[] encrypt(char[] plain);

	byte[] encrypt(int[] plain);

	byte[] encrypt(byte[] plain);

	RenbezaKeyType getType();

}
