package app.dispatch2;

import io.renbeza.client.ClientUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;

/**
 * The lazy parts of an EncryptedKey: kind 1 its public key, decoded from the key bytes (X.509,
 * RENBEZA_KEY_ALGORITHM), and kind 0 a cipher of RENBEZA_KEY_TRANSFORMATION set up to encrypt with
 * that public key.
 */
public final class KeyLazyInit extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final EncryptedKey owner;
    public final int kind;

    public KeyLazyInit(EncryptedKey owner, int kind) {
        super(0);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            if (kind == 1) {
                return KeyFactory.getInstance(ClientUtil.RENBEZA_KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(owner.key));
            }
            Cipher cipher = Cipher.getInstance(ClientUtil.RENBEZA_KEY_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, (PublicKey) owner.publicKey.getValue());
            return cipher;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(owner.toString(), e);
        }
    }
}
