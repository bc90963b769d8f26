// Stand-in for AndroidX Collection's LongSparseArray under the shrunk name collection.LongKeyedArray
// (not served by the registries here): values by long key in sorted arrays, whose deleted slots
// (ContainerMarkers.DELETED) are compacted away when garbage is set.
package collection;

public class LongKeyedArray<E> {

    public long[] keys = new long[10];
    public Object[] values = new Object[10];
    public int count;
    /** Set when a slot was marked deleted and the arrays need compacting. */
    public boolean garbage;

    private void gc() {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            Object value = values[i];
            if (value != ContainerMarkers.DELETED) {
                if (i != kept) {
                    keys[kept] = keys[i];
                    values[kept] = value;
                    values[i] = null;
                }
                kept++;
            }
        }
        garbage = false;
        count = kept;
    }

    public int size() {
        if (garbage) {
            gc();
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (garbage) {
            gc();
        }
        return (E) values[index];
    }
}
