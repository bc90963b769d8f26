package table;

import app.dispatch.Scope;
import text.format.Alignment;
import text.format.Bold;
import text.format.Fill;
import text.format.Italic;
import text.format.Underline;

import java.util.List;
import java.util.Locale;

/**
 * Lays receipt templates out as plain text: each row of cells is written into the scope's
 * TableConfig, a line of the page width at a time. The render steps (cells, groups, rows, blocks)
 * are the actions handed to StateHolder.invokeWrapped together with this renderer.
 */
public final class TableRenderer {

    public TableRenderer() {
    }

    /**
     * Applies the options left on a value to its cell: bold and italic wrap the text in '*' and
     * '_', small and large change its case in the fields' locale, left, right and centre align it,
     * and fill or underline become its style. Other options are left to the caller.
     */
    public static void addSegments(Scope scope, TableCell cell, List segments) {
        if (segments == null) {
            return;
        }
        final Locale locale = scope.context.config.locale;
        final StringBuilder markers = new StringBuilder();
        for (Object item : segments) {
            if (Bold.BOLD.equals(item)) {
                markers.append('*');
            }
            else if (Italic.ITALIC.equals(item)) {
                markers.append('_');
            }
            else if (Alignment.SMALL.equals(item)) {
                cell.write(cell.text().toLowerCase(locale), false);
            }
            else if (Alignment.LARGE.equals(item)) {
                cell.write(cell.text().toUpperCase(locale), false);
            }
            else if (item instanceof Alignment) {
                cell.mark = (Alignment) item;
            }
            else if (item instanceof Underline || Fill.FILL.equals(item)) {
                cell.style = (text.format.Style) item;
            }
        }
        if (markers.length() > 0 && !cell.text().trim().isEmpty()) {
            cell.write(markers + cell.text() + markers, false);
        }
    }

    @Override
    public String toString() {
        return "TableRenderer";
    }
}
