/*
 * A single bold style constant, rank 400, that also serves as a frame option.
 */
package text.format;

public final class Bold extends Style implements FrameOption {
    public static final Bold BOLD = new Bold(400, 0, "bold");

    public Bold(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
