/*
 * A single uppercase option at rank 410, like Lowercase, rendered in parentheses because it is not
 * a Style.
 */
package text.format;

public final class Uppercase extends Option {
    public static final Uppercase UPPERCASE = new Uppercase(410, 0, "uppercase");

    public Uppercase(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
