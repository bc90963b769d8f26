/*
 * Base of the format options: the label identifies an option and the rank orders it. compareTo
 * returns the sign of the rank difference. equals and hashCode use the label alone, so two options
 * with the same label are equal whatever their rank or payload. toString prefixes "!" for negated
 * options and wraps the label in parentheses for any option that is not a Style.
 */
package text.format;

import runtime.Objects2;
import text.Strings;

public abstract class Option implements Comparable {
    public final String label;
    public final int rank;

    public Option(final int rank, final int flags, final String label) {
        this.label = label;
        this.rank = rank;
    }

    public boolean isNegated() {
        return false;
    }

    @Override // java.lang.Comparable
    public final int compareTo(final Object o) {
        // Bold at 400 compared with Italic at 401 gives -1. Equal ranks give 0 even when the
        // labels differ.
        return Integer.signum(this.rank - ((Option) o).rank);
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b = o instanceof Option;
        if (b && o != this) {
            // DefaultOption("a") equals DefaultOption("b") because both are labelled default.
            b = Objects2.equal((Object) this.label, (Object) ((Option) o).label);
        }
        else if (b) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    @Override
    public final int hashCode() {
        return this.label.hashCode();
    }

    @Override
    public String toString() {
        if (this.isNegated()) {
            return Strings.prepend("!", this.label);
        }
        if (!(this instanceof Style)) {
            return Strings.surround("(", this.label, ")");
        }
        return this.label;
    }
}
