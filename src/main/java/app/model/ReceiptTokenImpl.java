/*
 * Immutable receipt token paired with a scheme, where the token is compared without regard to
 * letter case.
 */
package app.model;

import io.renbeza.client.domain.ReceiptToken;
import io.renbeza.client.domain.Scheme;

import java.util.Locale;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ReceiptTokenImpl implements ReceiptToken {

    public final String token;
    public final Scheme scheme;

    public ReceiptTokenImpl(String token, Scheme scheme) {
        this.token = token;
        this.scheme = scheme;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public Scheme getScheme() {
        return scheme;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof ReceiptTokenImpl)) return false;
        if (this == that) return true;
        ReceiptTokenImpl v2 = (ReceiptTokenImpl) that;
        // With ignoreCase true, "ab12" equals "AB12" when the schemes match.
        return Intrinsics.areEqual(scheme, v2.scheme) && StringsKt.equals(token, v2.token, true);
    }

    @Override
    public String toString() {
        return token + "-" + scheme;
    }

    @Override
    public int hashCode() {
        // Upper-casing with Locale.US gives "ab12" and "AB12" the same hash, as equals requires,
        // whatever the device locale.
        return Objects.hash(token.toUpperCase(Locale.US), scheme);
    }

}
