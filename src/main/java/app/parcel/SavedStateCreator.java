package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.CoordinatorSavedState;
import app.view.BaseSavedState;

/**
 * Parcelable creators of saved view states, by kind. Kind 2 is BaseSavedState's (only its empty
 * state, which has no parent state, comes back), kind 7 makes CoordinatorSavedState.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (kind) {
            case 2:
                if (parcel.readParcelable(classLoader) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return BaseSavedState.EMPTY_STATE;
            case 7:
                return new CoordinatorSavedState(parcel, classLoader);
            default:
                throw new IllegalStateException("unknown saved state kind " + kind);
        }
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createFromParcel(parcel, null);
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 2:
                return new BaseSavedState[size];
            case 7:
                return new CoordinatorSavedState[size];
            default:
                throw new IllegalStateException("unknown saved state kind " + kind);
        }
    }
}
