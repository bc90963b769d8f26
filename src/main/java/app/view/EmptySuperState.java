package app.view;

/**
 * The "no parent state" marker of BaseSavedState (BaseSavedState.EMPTY_STATE).
 */
public final class EmptySuperState extends BaseSavedState {
    public EmptySuperState() {
        super();
    }
}
