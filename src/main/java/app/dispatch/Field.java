/*
 * Holds a name with a trimmed string value and treats "N/A" in any letter case as an empty value
 * for display, equality, hashing and toString. So two fields with the same name, one holding " n/a
 * " and one holding "", are equal and hash alike.
 */
package app.dispatch;

import java.util.Objects;

import text.Strings;

public final class Field {
    public final String name;
    public final String value;

    public Field(final String name, final String s) {
        this.name = name;
        String s2;
        if (s != null) {
            // Non-null input goes through kotlin.text.StringsKt.trim. If that yields null, the input string itself
            // is kept. Null input gives a null value.
            s2 = kotlin.text.StringsKt.trim(s).toString();
        }
        else {
            s2 = null;
        }
        if (s2 == null) {
            s2 = ((s != null) ? s.toString() : null);
        }
        this.value = s2;
    }

    /**
     * Compares case-insensitively, so "n/a" and "N/A" both give ""; any other value, null
     * included, is returned unchanged.
     */
    public final String displayValue() {
        final String c = this.value;
        String q;
        if (kotlin.text.StringsKt.equals(c, "N/A", true)) {
            q = "";
        }
        else {
            q = c;
        }
        return q;
    }

    @Override
    public final boolean equals(final Object o) {
        final boolean b = o instanceof Field;
        boolean b2 = false;
        if (b) {
            if (o != this) {
                // Uses displayValue rather than value, which keeps equals consistent with hashCode
                // below.
                return kotlin.jvm.internal.Intrinsics.areEqual(this.name, ((Field)o).name) && kotlin.jvm.internal.Intrinsics.areEqual(this.displayValue(), ((Field)o).displayValue());
            }
            b2 = true;
        }
        return b2;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.name, this.displayValue());
    }

    @Override
    public final String toString() {
        // The text shows the display value, so a field named "code" holding "N/A" prints with an
        // empty value.
        final String displayValue = this.displayValue();
        return Strings.concat(this.name, "=", displayValue);
    }
}
