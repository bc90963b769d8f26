package app.support;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import table.TableCell;

/**
 * Shared lambdas of the receipt renderer: the text of a cell, for joining the cells of a merged
 * row (plain, or between the row's style markers).
 */
public final class SupportLambdas extends Lambda implements Function1 {
    public static final SupportLambdas CELL_TEXT = new SupportLambdas();
    public static final SupportLambdas STYLED_CELL_TEXT = new SupportLambdas();

    private SupportLambdas() {
        super(1);
    }

    @Override
    public final Object invoke(Object cell) {
        return ((TableCell) cell).text();
    }
}
