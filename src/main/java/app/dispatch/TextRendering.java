package app.dispatch;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import table.TableCell;
import table.TableRenderer;

import java.util.List;

/**
 * A one-argument function that ignores its argument and builds a new table cell from fixed text.
 * It then lets TableRenderer add the stored segments to that cell within the captured scope.
 */
public final class TextRendering extends Lambda implements Function1 {
    public final int kind;
    public final Scope scope;
    public final String text;
    public final List segments;

    public TextRendering(Scope scope, String str, List list, int i) {
        super(1);
        this.kind = i;
        this.scope = scope;
        this.text = str;
        this.segments = list;
    }

    @Override
    public final Object invoke(Object obj) {
        // Both kinds take the same steps, so kind does not change the result.
        switch (this.kind) {
            case 0:
                // Each call creates a new cell, so separate calls never return the same object.
                TableCell tableCell = new TableCell(this.text, new char[0], 6);
                TableRenderer.addSegments(this.scope, tableCell, this.segments);
                return tableCell;
            default:
                TableCell tableCell2 = new TableCell(this.text, new char[0], 6);
                TableRenderer.addSegments(this.scope, tableCell2, this.segments);
                return tableCell2;
        }
    }
}
