/*
 * Immutable application identifier with a display name and scheme, upper-cased on construction so
 * that equality, hashing and the containment checks made through ClientSupport.aidContains all see
 * one letter case.
 */
package app.model;

import client.internal.ClientSupport;

import io.renbeza.client.domain.Aid;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class AidImpl implements Aid {

    public final String name;
    public final String scheme;
    public final String aid;

    public AidImpl(String aidRaw, String name, String scheme) {
        this.name = name;
        this.scheme = scheme;
        // Locale.US keeps upper-casing independent of the device locale, so "a0b1" always becomes
        // "A0B1".
        this.aid = aidRaw.toUpperCase(Locale.US);
    }

    @Override
    public boolean contains(String text) {
        return ClientSupport.aidContains(aid, text);
    }

    @Override
    public Aid extended(String text) {
        if (ClientSupport.aidContains(aid, text)) {
            // When aidContains accepts text, a text of equal length returns this unchanged, and a
            // different length yields a new instance for text with the same name and scheme;
            // otherwise the result is null.
            return text.length() != aid.length() ? new AidImpl(text, name, scheme) : this;
        }
        return null;
    }

    @Override
    public boolean related(String text) {
        // Null text is never related; otherwise containment is tried in both directions.
        return text != null && (ClientSupport.aidContains(aid, text) || ClientSupport.aidContains(text, aid));
    }

    @Override
    public String getAid() {
        return aid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof AidImpl)) return false;
        if (this == that) return true;
        AidImpl a2 = (AidImpl) that;
        return Intrinsics.areEqual(aid, a2.aid);
    }

    @Override
    public int hashCode() {
        return aid.hashCode();
    }

    @Override
    public String toString() {
        return aid;
    }

}
