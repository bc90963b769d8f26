/*
 * Holds one RenbezaKey's raw bytes, name, type, descriptor and expiry, and encrypts caller data
 * with a cipher built on first use. Every encrypt overload funnels into encryptBytes, which
 * serialises access to the shared Cipher and then overwrites the array it encrypted with random
 * bytes. The public key and cipher are lazy values produced by KeyLazyInit with kinds 1 and 0.
 */
package app.dispatch2;

import io.renbeza.client.ClientUtil;
import io.renbeza.client.Descriptor;
import io.renbeza.client.RenbezaKey;
import io.renbeza.client.RenbezaKeyType;

import client.internal.RandomFiller;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;

public final class EncryptedKey implements RenbezaKey {
    public final byte[]              key;
    public final String              name;
    public final RenbezaKeyType      type;
    public final SdkDetails          descriptor;
    public final kotlin.Lazy              publicKey;
    public final long                expires;
    public final kotlin.Lazy              cipher;
    
    @Override
    public final byte[] encrypt(char[] bytes) {
        // The char array is converted by ClientUtil.fromCharArray, and with free set to true the
        // resulting int array is then passed to RandomFiller.fillInts inside encryptInts.
        return encryptInts(ClientUtil.fromCharArray(bytes, true), true);
    }
    @Override
    public final byte[] encrypt(byte[] bytes) {
        return encryptBytes(bytes);
    }
    @Override
    public final byte[] encrypt(int[] bytes) {
        return encryptInts(bytes, true);
    }
    
    public final byte[] encryptBytes(byte[] bytes) {
        try {
            // A Cipher holds state between update and doFinal, so the pair runs under the cipher's
            // own lock to keep two callers' data from mixing in one operation.
            synchronized ((Cipher) cipher.getValue()) {
                try {
                    ((Cipher) cipher.getValue()).update(bytes);
                    return ((Cipher) cipher.getValue()).doFinal();
                } finally {
                    // the plain input is overwritten with random bytes once used
                    if (bytes != null) {
                        RandomFiller.SECURE_RANDOM.nextBytes(bytes);
                    } else {
                        SecureRandom random = RandomFiller.SECURE_RANDOM;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Checked cipher exceptions escape unwrapped through rethrow.
            throw rethrow(thrown);
        }
    }
    
    public final byte[] encryptInts(int[] bytes, boolean free) {
        // Only the low 8 bits of each int survive the cast, so 0x141 becomes 0x41.
        final byte[] raw = new byte[bytes.length];
        int idx = 0;
        for (int b : bytes) raw[idx++] = (byte) b;
        if (free) {
            // raw is not cleared here because encryptBytes overwrites it after use.
            RandomFiller.fillInts(bytes);
        }
        return encryptBytes(raw);
    }
    @Override public final boolean equals(Object obj) {
        if (!(obj instanceof EncryptedKey)) return false;
        if (this == obj) return true;
        final EncryptedKey other = (EncryptedKey) obj;
        // Equality ignores the key bytes and expiry; hashCode uses name and type, a subset of
        // these fields, so equal keys always hash alike.
        return (kotlin.jvm.internal.Intrinsics.areEqual(name, other.name)
               && kotlin.jvm.internal.Intrinsics.areEqual(type, other.type)
               && kotlin.jvm.internal.Intrinsics.areEqual(descriptor, other.descriptor));
    }
    @Override
    public final Descriptor getDescriptor() {
        return descriptor;
    }
    @Override
    public final long getExpires() {
        return expires;
    }
    @Override
    public final byte[] getKey() {
        // A copy is returned so callers cannot alter the stored key bytes.
        return Arrays.copyOf(key, key.length);
    }
    @Override
    public final String getName() { return name; }
    @Override
    public final PublicKey getPublicKey() { return (PublicKey) publicKey.getValue(); }
    @Override
    public final RenbezaKeyType getType() { return type; }
    @Override public final int hashCode() {
        return Objects.hash(name, type);
    }
    @Override public final String toString() { return name + ":" + type; }
    public EncryptedKey(RenbezaKeyType type, String sdkName, SdkDetails sdkDescr, long expire, byte[] key) {
        super();
        this.type      = type;
        this.name      = sdkName;
        this.descriptor = sdkDescr;
        this.expires   = expire;
        SecureRandom random = RandomFiller.SECURE_RANDOM;
        // keep a private copy and overwrite the caller's array
        byte[] copy = Arrays.copyOf(key, key.length);
        RandomFiller.SECURE_RANDOM.nextBytes(key);
        this.key = copy;
        // Neither lazy value is built here; the cipher is first created by the first encrypt call.
        this.publicKey = kotlin.LazyKt.lazy(new KeyLazyInit(this, 1));
        this.cipher = kotlin.LazyKt.lazy(new KeyLazyInit(this, 0));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
