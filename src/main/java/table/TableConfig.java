package table;

/**
 * The layout of one rendering of a receipt: the page width in characters, the number of template
 * lines that count as rows, and the text written so far, one row of cells per line.
 */
public final class TableConfig {
    public final int columns;
    public final int width;
    public final StringBuilder output = new StringBuilder();

    public TableConfig(int columns, int width) {
        this.columns = columns;
        this.width = width;
    }

    @Override
    public String toString() {
        return "Table[" + this.columns + "; " + this.width + "]";
    }
}
