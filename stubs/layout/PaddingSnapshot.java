// Stand-in for Material's ViewUtils.RelativePadding under the shrunk name layout.PaddingSnapshot
// (not served by the registries here): a view's relative padding as it was before any insets.
package layout;

import android.view.View;

public class PaddingSnapshot {

    public int start;
    public int top;
    public int end;
    public int bottom;

    public PaddingSnapshot(int start, int top, int end, int bottom) {
        this.start = start;
        this.top = top;
        this.end = end;
        this.bottom = bottom;
    }

    public PaddingSnapshot(View view) {
        this(view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
    }
}
