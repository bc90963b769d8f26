/*
 * Option labelled var at rank 900 that names a variable. Rank 900 places it after every other
 * option shown except UnknownOption at 1000.
 */
package text.format;

import app.dispatch.KeywordSet;
import text.Strings;
import text.BinaryFormat;

public final class VariableOption extends Option {
    public final String name;

    public VariableOption(final String name) {
        super(900, 0, "var");
        this.name = name;
        if (BinaryFormat.isBlank(name)) {
            throw new IllegalArgumentException("var");
        }
        // A name in KeywordSet.keywords is rejected, and the message lists KeywordSet.instance for
        // reference.
        if (KeywordSet.keywords.contains(name)) {
            throw new IllegalArgumentException("var: " + name + " in " + KeywordSet.instance);
        }
    }

    @Override // text.format.Option
    public final String toString() {
        return Strings.concat(super.toString(), "=", this.name);
    }
}
