/*
 * Option for an unrecognised name. Its label is the name prefixed with "unknown:", so different
 * unknown names stay distinct under equals. Rank 1000 sorts it after every other option shown. It
 * is always negated, so toString starts with "!" and then appends the detail in brackets.
 */
package text.format;

import text.Strings;

public final class UnknownOption extends Option {
    public final String detail;
    public final boolean negated;

    public UnknownOption(final String s, final String str) {
        super(1000, 0, Strings.prepend("unknown:", s));
        String detail;
        if (str != null) {
            // The detail joins name and value with "=", so "x" and "1" give "x=1". A null value
            // keeps the name alone.
            detail = Strings.concat(s, "=", str);
        }
        else {
            detail = s;
        }
        this.detail = detail;
        this.negated = true;
    }

    @Override // text.format.Option
    public final boolean isNegated() {
        return this.negated;
    }

    @Override // text.format.Option
    public final String toString() {
        return super.toString() + "=[" + this.detail + "]";
    }
}
