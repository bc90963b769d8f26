// Stand-in for the state of Material's BottomSheetBehavior insets listener under the shrunk name
// sheet.SheetInsetsState (not served by the registries here).
package sheet;

public class SheetInsetsState {

    /** The sheet's behavior (a BottomSheetBehavior). */
    public Object behavior;
    /** Whether the bottom gesture inset feeds the peek height. */
    public boolean useGestureInsets;

    public SheetInsetsState(Object behavior, boolean useGestureInsets) {
        this.behavior = behavior;
        this.useGestureInsets = useGestureInsets;
    }
}
