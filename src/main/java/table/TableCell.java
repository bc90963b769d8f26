package table;

import text.format.Alignment;
import text.format.Fill;
import text.format.Style;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One cell of a receipt row: its text, its alignment (mark) and its fill or underline (style).
 * fit lays the text out into lines of one width; lines hands back that list, which the row
 * renderer pads and extends in place.
 */
public final class TableCell {
    private static final char[] DEFAULT_BREAKS = new char[] { ' ', '-' };

    /** The characters after which a line may wrap. */
    public final char[] breaks;
    public Style mark;
    public Style style;
    /** The laid out lines, each as wide as the cell; null until the cell is fitted. */
    public LinkedList<String> spill;
    private String text;

    /**
     * Mask bits drop arguments: 1 drops text (an empty cell), 2 takes the default break
     * characters.
     */
    public TableCell(String text, char[] breaks, int mask) {
        this.text = (mask & 0x1) != 0 ? null : text;
        this.breaks = (mask & 0x2) != 0 || breaks == null ? DEFAULT_BREAKS : breaks;
    }

    public String text() {
        return this.text == null ? "" : this.text;
    }

    /** Replaces the text, or appends to it; a laid out cell is laid out again on next use. */
    public void write(String value, boolean append) {
        this.text = append ? this.text() + value : value;
        this.spill = null;
    }

    /** The cell's own alignment, or null when it has none. */
    public Style format() {
        return this.mark;
    }

    /**
     * Lays the text out. Without a width the cell takes the width of its longest line; with one it
     * takes exactly that width, wrapping longer text. Returns the width taken.
     */
    public int fit(Integer width) {
        final String[] paragraphs = this.text().split("\n", -1);
        int w;
        if (width == null) {
            w = 0;
            for (String paragraph : paragraphs) {
                w = Math.max(w, paragraph.length());
            }
        }
        else {
            w = Math.max(0, width);
        }
        final LinkedList<String> lines = new LinkedList<>();
        for (String paragraph : paragraphs) {
            for (String line : this.wrap(paragraph, w)) {
                lines.add(this.pad(line, w));
            }
        }
        this.spill = lines;
        return width == null ? w : width;
    }

    /** The laid out lines, fitting the cell first: to width when given, else to its own width. */
    public LinkedList<String> lines(Integer width) {
        if (width != null || this.spill == null) {
            this.fit(width);
        }
        return this.spill;
    }

    private List<String> wrap(String paragraph, int width) {
        final List<String> lines = new ArrayList<>();
        String rest = paragraph;
        while (width > 0 && rest.length() > width) {
            int cut = -1;
            for (int i = width - 1; i > 0; i--) {
                if (this.isBreak(rest.charAt(i))) {
                    cut = i + 1;
                    break;
                }
            }
            if (cut <= 0) {
                cut = width;
            }
            lines.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        if (width > 0 || lines.isEmpty()) {
            lines.add(rest);
        }
        return lines;
    }

    private boolean isBreak(char c) {
        for (char b : this.breaks) {
            if (b == c) {
                return true;
            }
        }
        return false;
    }

    private String pad(String line, int width) {
        if (line.length() >= width) {
            return line.substring(0, width);
        }
        if (Fill.FILL.equals(this.style) && !line.trim().isEmpty()) {
            // A filled cell repeats its text across the width: "-" becomes "------".
            final StringBuilder filled = new StringBuilder(width);
            while (filled.length() < width) {
                filled.append(line);
            }
            return filled.substring(0, width);
        }
        final int free = width - line.length();
        int before;
        if (Alignment.RIGHT.equals(this.mark)) {
            before = free;
        }
        else if (Alignment.CENTRE.equals(this.mark)) {
            before = free / 2;
        }
        else {
            before = 0;
        }
        return spaces(before) + line + spaces(free - before);
    }

    private static String spaces(int count) {
        final StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        final String text = this.text();
        if (this.mark == null && this.style == null) {
            return "'" + text + "'";
        }
        return "'" + text + "'+" + this.mark + "+" + this.style;
    }
}
