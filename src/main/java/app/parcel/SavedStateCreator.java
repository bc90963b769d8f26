package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.CoordinatorSavedState;

/**
 * Parcelable creators of saved view states, by kind. Kind 7 makes CoordinatorSavedState.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (kind) {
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
            case 7:
                return new CoordinatorSavedState[size];
            default:
                throw new IllegalStateException("unknown saved state kind " + kind);
        }
    }
}
