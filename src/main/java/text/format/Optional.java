/*
 * A single optional option at rank 100, sharing that rank with Mandatory and DefaultOption.
 */
package text.format;

public final class Optional extends Option {
    public static final Optional OPTIONAL = new Optional(100, 0, "optional");

    public Optional(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
