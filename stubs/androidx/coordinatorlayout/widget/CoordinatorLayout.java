// Stand-in for AndroidX CoordinatorLayout (not served by the registries here): a platform
// android.view.ViewGroup with the members that app.coordinator uses (the outside hierarchy
// listener w_3, the child-change hook p, and the behavior constructor cache).
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public class CoordinatorLayout extends ViewGroup {

    /** The package that bare behavior class names resolve against. */
    public static final String z;
    /** Per-thread cache of behavior constructors, by class name. */
    public static final ThreadLocal<Map<String, java.lang.reflect.Constructor>> B = new ThreadLocal<>();
    /** The parameter types of a behavior's inflating constructor. */
    public static final Class[] A_3 = {Context.class, AttributeSet.class};

    static {
        Package pkg = CoordinatorLayout.class.getPackage();
        z = pkg != null ? pkg.getName() : null;
    }

    /** The hierarchy listener that callers set; the layout relays child changes to it. */
    public ViewGroup.OnHierarchyChangeListener w_3;

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        this.w_3 = listener;
    }

    /** onChildViewsChanged: type 0 pre-draw, 1 nested scroll, 2 view removed. */
    public void p(int type) {
        if (type == 2) {
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }
}
