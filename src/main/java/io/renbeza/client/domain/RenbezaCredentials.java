/*
 * Base for credentials that carry an optional unlock token as chars, with subclasses producing a
 * copy with another token through withUnlockToken.
 */
package io.renbeza.client.domain;

public abstract class RenbezaCredentials {

    public final char[] unlockToken;

    public RenbezaCredentials(final char[] unlockToken) {
        this.unlockToken = unlockToken;
    }

    public abstract RenbezaCredentials withUnlockToken(final char[] unlockToken);

    public final char[] getUnlockToken() {
        return unlockToken;
    }

    @Override
    public final String toString() {
        // Shows only the identity hash and whether a token is present, so the token characters
        // never appear in text.
        return RenbezaCredentials.class.getSimpleName() + '[' + System.identityHashCode(this) + "; unlock-token: " + (unlockToken != null) + "]";
    }

}
