// Stand-in for an AndroidX item ordered by its position h, under the shrunk name q.f_2 (not served
// by the registries here).
package q;

public class f_2 {

    /** The position by which items are ordered. */
    public int h;
}
