package app.dispatch;

import core.Unit;
import functions.Callback1;
import runtime.LambdaBase;
import runtime.ValueHolder;

import java.util.List;

/**
 * Both kinds read source.value and return Unit.INSTANCE, so source must be non-null. The argument
 * is not used.
 */
public final class ListRendering extends LambdaBase implements Callback1 {
    public final int kind;
    public final List items;
    public final ValueHolder source;

    public ListRendering(Scope scope, List list, ValueHolder valueHolder, int i) {
        super(1);
        this.kind = i;
        this.items = list;
        this.source = valueHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                int value = this.source.value;
                return Unit.INSTANCE;
            default:
                int value2 = this.source.value;
                return Unit.INSTANCE;
        }
    }
}
