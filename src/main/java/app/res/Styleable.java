package app.res;

import sk.meldelor.remoteterminal.R;

/**
 * The attribute sets that app.coordinator reads (res/values/attrs.xml declares them).
 */
public final class Styleable {
    /** gravity, anchor, anchorGravity, behavior, dodgeInsetEdges, insetEdge, keyline. */
    public static final int[] CoordinatorLayout_Layout = R.styleable.CoordinatorLayout_Layout;

    private Styleable() {
    }
}
