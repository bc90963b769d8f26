/*
 * Marks the options that render as a bare label: Option.toString leaves out the parentheses for
 * Style subclasses.
 */
package text.format;

public abstract class Style extends Option {
    public Style(final int rank, final int flags, final String label) {
        super(rank, flags, label);
    }
}
