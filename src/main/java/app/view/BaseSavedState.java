/*
 * A Parcelable base class for saved state that wraps a parent state, using EMPTY_STATE as a
 * sentinel for having none. When built in memory, the sentinel is stored as null. When read from a
 * parcel, a null parent becomes the sentinel, so a state read back holds EMPTY_STATE where the
 * in-memory form held null.
 */
package app.view;

import app.parcel.SavedStateCreator;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseSavedState implements Parcelable {
    public static final EmptySuperState EMPTY_STATE = new EmptySuperState();
    public static final Parcelable.Creator<BaseSavedState> CREATOR = new SavedStateCreator(2);
    public final Parcelable superState;

    public BaseSavedState() {
        this.superState = null;
    }

    public BaseSavedState(Parcelable superState) {
        // Null is rejected; pass EMPTY_STATE to mean there is no parent.
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = superState == EMPTY_STATE ? null : superState;
    }

    public BaseSavedState(Parcel parcel, ClassLoader classLoader) {
        Parcelable readParcelable = parcel.readParcelable(classLoader);
        // The given class loader is used to read the parent, and a null result is replaced by the
        // sentinel.
        this.superState = readParcelable == null ? EMPTY_STATE : readParcelable;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.superState, i);
    }
}
