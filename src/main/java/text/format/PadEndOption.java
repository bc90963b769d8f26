/*
 * Option labelled padend at rank 201, just after PadStartOption, built from a text spec.
 */
package text.format;

import text.BinaryFormat;

public final class PadEndOption extends Option {
    public final CharPadding padding;

    public PadEndOption(String str) {
        super(201, 0, "padend");

        CharPadding charPadding;
        // A null spec fails here with a NullPointerException before any parsing.
        str.getClass();
        // The first character is the fill, the rest the width.
        try {
            // For example, "*10" gives fill '*' and width 10.
            char fill = str.charAt(0);
            String substring = BinaryFormat.drop(1, str);

            charPadding = new CharPadding(fill, Integer.parseInt(substring));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(str, e);
        }

        this.padding = charPadding;
    }

    @Override // text.format.Option
    public final String toString() {
        return super.toString() + "=" + this.padding;
    }
}
