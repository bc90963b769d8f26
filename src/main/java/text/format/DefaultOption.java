/*
 * Option labelled default at rank 100 that carries a value. toString adds "=" and the value after
 * the base Option text.
 */
package text.format;

import text.Strings;

public final class DefaultOption extends Option {
    public final String value;

    public DefaultOption(final String value) {
        super(100, 0, "default");
        this.value = value;
    }

    @Override // text.format.Option
    public final String toString() {
        return Strings.concat(super.toString(), "=", this.value);
    }
}
