/*
 * Package name value made from a required base and an optional suffix, joined with a dot into
 * fullName. Equality, hashing, getName and toString use only fullName.
 */
package app.discovery;

import client.internal.Named;

import text.BinaryFormat;

import text.Strings;

import runtime.Objects2;

public final class PackageMatcher implements Named {
    public final String baseName;
    public final String fullName;

    public PackageMatcher(String str, String str2) {
        // A blank base throws IllegalArgumentException.
        if (BinaryFormat.isBlank(str)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.baseName = BinaryFormat.trim(str).toString();
        String trimmed;
        if (str2 == null || (trimmed = BinaryFormat.trim(str2).toString()) == null) {
            trimmed = "";
        }
        // Base " org.sample " with suffix "pro" gives "org.sample.pro", and a null suffix gives
        // just "org.sample".
        this.fullName = Strings.plus(this.baseName, !BinaryFormat.isBlank(trimmed) ? Strings.concat(".", trimmed) : trimmed);
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PackageMatcher)) {
            return false;
        }
        // Only fullName counts, so ("a.b", "c") equals ("a", "b.c").
        return Objects2.areEqual(this.fullName, ((PackageMatcher) obj).fullName);
    }

    @Override // client.internal.Named
    public final String getName() {
        return this.fullName;
    }

    public final int hashCode() {
        return this.fullName.hashCode();
    }

    public final String toString() {
        return this.fullName;
    }
}
