package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey

/**
 * Login credentials to the user account of the associated terminal, using a username and a password.
 *
 * @property username username of the user account of the terminal
 * @property password password of the user account of the terminal
 */
public class UsernamePassword @JvmOverloads constructor (

    public val username: CharArray,
    public val password: RenbezaPassword,
    unlockToken: CharArray? = null,

    ) : RenbezaCredentials(unlockToken) {


    /**
     * Array fields are compared by content, not reference, so two instances built from separate
     * copies of the same characters are equal.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other !is UsernamePassword -> false
            other === this -> true
            else -> username.contentEquals(other.username) && password == other.password && unlockToken.contentEquals(other.unlockToken)
        }
    }

    /**
     * Only the username feeds the hash. Equal instances always share username content, so this
     * stays consistent with equals. Changing the username array after insertion into a hashed
     * collection breaks lookups.
     */
    override fun hashCode(): Int {
        return username.contentHashCode()
    }

    /**
     * A null token never clears the current one. A token with the same content returns this
     * instance. Only a different, non-null token produces a copy.
     */
    override fun withUnlockToken(unlockToken: CharArray?): RenbezaCredentials {
        return when {
            unlockToken != null && !this.unlockToken.contentEquals(unlockToken) -> copyWithUnlockToken(this, unlockToken)
            else -> this
        }
    }


    public companion object Factory {

        /** Creates UsernamePassword using given plaintext username and an encrypted password based on given key and encrypted password bytes. Unlock token is provided in cleartext. */
        @JvmStatic
        @JvmOverloads
        public fun of (username: CharArray, bytes: ByteArray, key: RenbezaKey, keepEncrypted: Boolean = true, unlockToken: CharArray? = null): UsernamePassword {
            return UsernamePassword(username, EncryptedPassword(bytes, key, keepEncrypted), unlockToken)
        }

        /** Creates UsernamePassword using given plaintext username and an encrypted password based on given keyName and encrypted password bytes. Unlock token is provided in cleartext. */
        @JvmStatic
        @JvmOverloads
        public fun of (username: CharArray, bytes: ByteArray, keyName: String, keepEncrypted: Boolean = true, unlockToken: CharArray? = null): UsernamePassword {
            return UsernamePassword(username, EncryptedPassword(bytes, keyName, keepEncrypted), unlockToken)
        }

        /** Creates a UsernamePassword using given plaintext username, a plaintext password to be encrypted later and unlock token. */
        @JvmStatic
        @JvmOverloads
        public fun of (username: CharArray, password: CharArray, keepEncrypted: Boolean = true, unlockToken: CharArray? = null): UsernamePassword {
            return UsernamePassword(username, LateEncryptedPassword(password, keepEncrypted), unlockToken)
        }

        /** Creates a UsernamePassword using given plaintext username, a password encrypted with given key and unlock token. */
        @JvmStatic
        @JvmOverloads
        public fun of (username: CharArray, password: CharArray, key: RenbezaKey, unlockToken: CharArray? = null): UsernamePassword {
            // The password is encrypted right away with the given key, unlike the plaintext
            // overload, which defers encryption.
            return UsernamePassword(username, EncryptedPassword(key.encrypt(password), key), unlockToken)
        }

        /**
         * The username array is passed on as the same reference. The password is rebuilt through
         * its copy constructor. The when has no else branch, so a new RenbezaPassword subtype will
         * not compile here until it gets a branch.
         */
        internal fun copyWithUnlockToken(password: UsernamePassword, unlockToken: CharArray?): UsernamePassword {
            return UsernamePassword(password.username, when (val p = password.password) {
                is EncryptedPassword -> EncryptedPassword(p)
                is LateEncryptedPassword -> LateEncryptedPassword(p)
            }, unlockToken)
        }
    }
}
