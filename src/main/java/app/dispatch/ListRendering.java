/*
 * A one-argument function object whose call ignores its argument, reads the current int from a
 * holder shared with the code that built it, and returns Unit.
 */
package app.dispatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.List;

public final class ListRendering extends Lambda implements Function1 {
    public final int kind;
    public final List items;
    /**
     * A mutable int box shared by reference, so the value read is the one held at call time, not
     * at construction.
     */
    public final Ref.IntRef source;

    public ListRendering(Scope scope, List list, Ref.IntRef valueHolder, int i) {
        super(1);
        this.kind = i;
        this.items = list;
        this.source = valueHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                int value = this.source.element;
                return Unit.INSTANCE;
            default:
                int value2 = this.source.element;
                return Unit.INSTANCE;
        }
    }
}
