package app.coordinator;

/**
 * Stands in for AndroidX CoordinatorLayout's Behavior: what a child of a CoordinatorLayout does on
 * the layout's behalf. Subclasses are inflated from the layout_behavior attribute with a
 * (Context, AttributeSet) constructor.
 */
public abstract class LayoutBehavior {

    /** Called when the behavior is attached to a child's layout params. */
    public void onAttached(CoordinatorLayoutParams params) {
    }
}
