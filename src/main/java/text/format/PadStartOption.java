/*
 * Option labelled padstart at rank 200, one below PadEndOption, that takes a CharPadding already
 * built. toString appends "=" and fill=width.
 */
package text.format;

public final class PadStartOption extends Option {
    public final CharPadding padding;

    public PadStartOption(final CharPadding padding) {
        super(200, 0, "padstart");
        this.padding = padding;
    }

    @Override // text.format.Option
    public final String toString() {
        return super.toString() + "=" + this.padding;
    }
}
