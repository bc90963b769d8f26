// Stand-in for AndroidX RecyclerView's ViewBoundsCheck.BoundFlags under the shrunk name
// recycler.BoundFlags (not served by the registries here): a child's edges compared with its
// parent's, against a mask of the accepted outcomes. Each 4-bit group of flags compares one pair
// (child start/parent start at bit 0, child start/parent end at 4, child end/parent start at 8,
// child end/parent end at 12) and accepts greater (1), equal (2) and/or less (4).
package recycler;

public class BoundFlags {

    public int flags;
    public int parentStart;
    public int parentEnd;
    public int childStart;
    public int childEnd;

    private static int compare(int x, int y) {
        if (x > y) {
            return 1;
        }
        if (x == y) {
            return 2;
        }
        return 4;
    }

    private boolean accepts(int position, int x, int y) {
        int mask = 7 << position;
        return (flags & mask) == 0 || (flags & (compare(x, y) << position)) != 0;
    }

    public boolean matches() {
        return accepts(0, childStart, parentStart)
                && accepts(4, childStart, parentEnd)
                && accepts(8, childEnd, parentStart)
                && accepts(12, childEnd, parentEnd);
    }
}
