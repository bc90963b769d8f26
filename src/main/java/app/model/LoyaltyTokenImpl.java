/*
 * Immutable loyalty token carrying its scheme, partialPan and application identifier, compared and
 * hashed on all four fields.
 */
package app.model;

import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.domain.Scheme;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class LoyaltyTokenImpl implements LoyaltyToken {

    public final String token;
    public final Scheme scheme;
    public final String partialPan;
    public final Aid aid;

    /**
     * Accepts an AidImpl but stores it as an Aid; equality then rests on AidImpl.equals, which
     * compares only the upper-cased identifier.
     */
    public LoyaltyTokenImpl(String token, Scheme scheme, String partialPan, AidImpl aid) {
        this.token = token;
        this.scheme = scheme;
        this.partialPan = partialPan;
        this.aid = aid;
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
    public String getPartialPan() {
        return partialPan;
    }

    @Override
    public Aid getAid() {
        return aid;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof LoyaltyTokenImpl)) return false;
        if (this == that) return true;
        LoyaltyTokenImpl v2 = (LoyaltyTokenImpl) that;
        // Null-safe on every field; the token is compared case-sensitively, unlike in
        // ReceiptTokenImpl.
        return Intrinsics.areEqual(scheme, v2.scheme) && Intrinsics.areEqual(partialPan, v2.partialPan) && Intrinsics.areEqual(aid, v2.aid) && Intrinsics.areEqual(token, v2.token);
    }

    @Override
    public String toString() {
        // Leaves out partialPan and aid, so tokens that are not equal can still print alike.
        return token + "-" + scheme;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hash(new Object[]{token, scheme, partialPan, aid});
    }

}
