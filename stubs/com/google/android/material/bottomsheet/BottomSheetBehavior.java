// Stand-in for Material's BottomSheetBehavior (not served by the registries here): the inset
// settings that the sheet's insets listener reads and writes, and the peek height they feed.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {

    /** Gesture inset at the bottom. */
    public int m;
    /** Pad the bottom with the system window inset. */
    public boolean o;
    /** Pad the left with the system bars inset. */
    public boolean p;
    /** Pad the right with the system bars inset. */
    public boolean q;
    /** Margin on the left from the system bars inset. */
    public boolean s;
    /** Margin on the right from the system bars inset. */
    public boolean t;
    /** Margin on top from the system bars inset. */
    public boolean u;
    /** System window inset at the bottom. */
    public int v;
    /** System bars inset on top. */
    public int w;

    /** The peek height that was asked for, and the one computed with the insets. */
    public int peekHeight;
    public int calculatedPeekHeight;

    /** updatePeekHeight: the peek height grows by the bottom insets that the sheet pads for. */
    public void I() {
        int height = peekHeight;
        if (o) {
            height += v;
        }
        calculatedPeekHeight = Math.max(height, m);
    }
}
