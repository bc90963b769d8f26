package res;

import sk.meldelor.remoteterminal.R;

/**
 * The attribute sets that app.transaction.SupportUtils reads (res/values/attrs.xml declares them).
 */
public final class Styleables {
    /**
     * insetLeft, insetRight, insetTop, insetBottom, itemFillColor, itemShapeAppearance,
     * itemShapeAppearanceOverlay, itemStrokeColor, itemStrokeWidth, itemTextColor.
     */
    public static final int[] CALENDAR_ITEM = R.styleable.MaterialCalendarItem;

    private Styleables() {
    }
}
