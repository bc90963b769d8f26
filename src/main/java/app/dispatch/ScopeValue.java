/*
 * Pairs a value with a flag saying whether it should be skipped. Equality and hashing use both
 * parts, but the text shows only the value.
 */
package app.dispatch;

import runtime.Objects2;

public final class ScopeValue {
    public final Object value;
    public final boolean ignored;

    public ScopeValue(Object obj, boolean z) {
        this.value = obj;
        this.ignored = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScopeValue)) {
            return false;
        }
        ScopeValue scopeValue = (ScopeValue) obj;
        return Objects2.areEqual(this.value, scopeValue.value) && this.ignored == scopeValue.ignored;
    }

    @Override
    public final int hashCode() {
        Object obj = this.value;
        // For example, a null value with the flag set hashes to 0*31+1 = 1.
        return ((obj == null ? 0 : obj.hashCode()) * 31) + (this.ignored ? 1 : 0);
    }

    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}
