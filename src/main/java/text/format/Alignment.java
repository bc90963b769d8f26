/*
 * Alignment styles that also act as spacing options. Centre, left and right share rank 500, and
 * large and small share 420, so compareTo reports each group as equal.
 */
package text.format;

public final class Alignment extends Style implements SpacingOption {
    public static final Alignment CENTRE = new Alignment(500, 0, "centre");
    public static final Alignment LARGE = new Alignment(420, 0, "large");
    public static final Alignment LEFT = new Alignment(500, 0, "left");
    public static final Alignment RIGHT = new Alignment(500, 0, "right");
    public static final Alignment SMALL = new Alignment(420, 0, "small");

    public Alignment(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
