// Stand-in for AndroidX RecyclerView's ViewBoundsCheck.Callback of a LayoutManager under the shrunk
// name recycler.BoundsCallback (not served by the registries here): the parent's and a child's
// edges along one axis (mode 0 horizontal, 1 vertical), margins included.
package recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BoundsCallback {

    /** 0 horizontal, 1 vertical. */
    public final int mode;
    public final RecyclerView.LayoutManager layoutManager;

    public BoundsCallback(RecyclerView.LayoutManager layoutManager, int mode) {
        this.layoutManager = layoutManager;
        this.mode = mode;
    }

    private static ViewGroup.MarginLayoutParams margins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
    }

    public int parentStart() {
        return mode == 0 ? layoutManager.getPaddingLeft() : layoutManager.getPaddingTop();
    }

    public int parentEnd() {
        return mode == 0 ? layoutManager.getWidth() - layoutManager.getPaddingRight()
                : layoutManager.getHeight() - layoutManager.getPaddingBottom();
    }

    public int childStart(View view) {
        ViewGroup.MarginLayoutParams params = margins(view);
        if (mode == 0) {
            return view.getLeft() - (params != null ? params.leftMargin : 0);
        }
        return view.getTop() - (params != null ? params.topMargin : 0);
    }

    public int childEnd(View view) {
        ViewGroup.MarginLayoutParams params = margins(view);
        if (mode == 0) {
            return view.getRight() + (params != null ? params.rightMargin : 0);
        }
        return view.getBottom() + (params != null ? params.bottomMargin : 0);
    }
}
