/*
 * A single italic style at rank 401, a frame option ordered just after Bold at 400.
 */
package text.format;

public final class Italic extends Style implements FrameOption {
    public static final Italic ITALIC = new Italic(401, 0, "italic");

    public Italic(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
