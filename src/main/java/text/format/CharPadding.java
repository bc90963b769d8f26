/*
 * Pairs a fill character with a width; toString prints them as fill=width, so '0' and 5 give
 * "0=5".
 */
package text.format;

public final class CharPadding {
    public final char fill;
    public final int width;

    public CharPadding(char fill, int width) {
        this.fill = fill;
        this.width = width;
    }

    @Override // java.lang.Object
    public final String toString() {
        return this.fill + "=" + this.width;
    }
}
