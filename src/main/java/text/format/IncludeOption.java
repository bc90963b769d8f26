/*
 * Option labelled include at rank 12 that holds a StateHolder selector. The no-argument
 * constructor uses the binding parsed from "[^0]" as its selector.
 */
package text.format;

import app.holder.StateHolder;
import client.internal.ClientSupport;

public final class IncludeOption extends Option {
    public final StateHolder selector;

    public IncludeOption() {
        this(ClientSupport.parseBinding("[^0]"));
    }

    public IncludeOption(StateHolder selector) {
        super(12, 0, "include");
        this.selector = selector;
    }

    @Override // text.format.Option
    public final String toString() {
        return super.toString() + "=" + this.selector;
    }
}
