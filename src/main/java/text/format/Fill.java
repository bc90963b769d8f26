/*
 * A single fill style at rank 600 that is also a spacing option; Underline shares the same rank.
 */
package text.format;

public final class Fill extends Style implements SpacingOption {
    public static final Fill FILL = new Fill(600, 0, "fill");

    public Fill(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
