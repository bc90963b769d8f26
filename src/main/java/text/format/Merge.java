/*
 * A single merge style at rank 150 that implements no option interface beyond Style.
 */
package text.format;

public final class Merge extends Style {
    public static final Merge MERGE = new Merge(150, 0, "merge");

    public Merge(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
