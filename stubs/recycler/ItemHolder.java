// Stand-in for AndroidX RecyclerView's ViewHolder under the shrunk name recycler.ItemHolder (not
// served by the registries here): the platform android.view.View of one item.
package recycler;

import android.view.View;

public abstract class ItemHolder {

    public final View itemView;

    public ItemHolder(View itemView) {
        if (itemView == null) {
            throw new IllegalArgumentException("itemView may not be null");
        }
        this.itemView = itemView;
    }
}
