/*
 * A single mandatory option at rank 100, the rank Optional and DefaultOption also use.
 */
package text.format;

public final class Mandatory extends Option {
    public static final Mandatory MANDATORY = new Mandatory(100, 0, "mandatory");

    public Mandatory(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
