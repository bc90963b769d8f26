// Stand-in for AndroidX RecyclerView's GapWorker.Task under the shrunk name d0.n_2 (not served by
// the registries here): one prefetch task.
package d0;

public class n_2 {

    /** Whether the prefetch must happen at once. */
    public boolean a;
    /** The view's velocity. */
    public int b;
    /** The distance to the item. */
    public int c;
    /** The RecyclerView, or null for an unused task. */
    public Object d;
}
