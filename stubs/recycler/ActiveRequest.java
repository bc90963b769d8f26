// Stand-in for AndroidX RecyclerView's StaggeredGridLayoutManager.LazySpanLookup.FullSpanItem under
// the shrunk name recycler.ActiveRequest (not served by the registries here): an item position
// that follows inserts and removes.
package recycler;

public class ActiveRequest {

    public int position;

    public ActiveRequest(int position) {
        this.position = position;
    }
}
