/*
 * Abstract base for Named values that carry a name. Equality is by identity while the hash comes
 * from the name, so entries sharing a name hash alike but are never equal. The name must be
 * non-null for hashCode to work, getUnknown always reports true, and toString prefixes the name
 * with "*".
 */
package app.transaction2;

import text.Strings;

import client.internal.Named;

public abstract class NamedEntry implements Named {
    public final String name;

    public NamedEntry(String name) {
        this.name = name;
    }

    @Override
    public final boolean equals(Object object) {
        return this == object;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    public final boolean getUnknown() {
        return true;
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public final String toString() {
        return Strings.prefixed("*", this.name);
    }
}
