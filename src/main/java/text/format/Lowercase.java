/*
 * A single lowercase option at rank 410, the same rank as Uppercase; it is not a Style.
 */
package text.format;

public final class Lowercase extends Option {
    public static final Lowercase LOWERCASE = new Lowercase(410, 0, "lowercase");

    public Lowercase(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
