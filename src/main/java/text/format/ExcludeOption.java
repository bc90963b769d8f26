/*
 * Option labelled exclude at rank 11 that holds a StateHolder selector. toString prints the base
 * text, "=" and the selector.
 */
package text.format;

import app.holder.StateHolder;

public final class ExcludeOption extends Option {
    public final StateHolder selector;

    public ExcludeOption(final StateHolder selector) {
        super(11, 0, "exclude");
        this.selector = selector;
    }

    @Override // text.format.Option
    public final String toString() {
        return super.toString() + "=" + this.selector;
    }
}
