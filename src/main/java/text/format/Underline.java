/*
 * Style labelled underline at rank 600 that carries text. Blank text throws after the field is
 * set, so the constructor never returns an instance whose text is blank.
 */
package text.format;

import text.Strings;
import text.BinaryFormat;

public final class Underline extends Style implements SpacingOption {
    public final String text;

    public Underline(final String text) {
        super(600, 0, "underline");
        this.text = text;
        if (BinaryFormat.isBlank(text)) {
            throw new IllegalArgumentException("underline");
        }
    }

    @Override // text.format.Option
    public final String toString() {
        return Strings.concat(super.toString(), "=", this.text);
    }
}
