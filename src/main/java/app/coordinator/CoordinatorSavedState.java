/*
 * Saved view state that adds a SparseArray of int-keyed Parcelables to the base state. The parcel
 * holds the base state, a count, an int array of keys and a Parcelable array of values. They are
 * read back in that order and paired by index.
 */
package app.coordinator;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import app.parcel.SavedStateCreator;

import app.view.BaseSavedState;

public final class CoordinatorSavedState extends BaseSavedState {
    public static final Parcelable.Creator<CoordinatorSavedState> CREATOR = new SavedStateCreator(7);
    public SparseArray states;

    public CoordinatorSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        int count = parcel.readInt();
        // readIntArray needs the array length to equal the stored length, which the count read
        // just before guarantees for data written by writeToParcel.
        int[] keys = new int[count];
        parcel.readIntArray(keys);
        Parcelable[] parcelables = parcel.readParcelableArray(classLoader);
        this.states = new SparseArray(count);
        for (int i2 = 0; i2 < count; i2++) {
            // append suits keys arriving in ascending order, which writeToParcel produces because
            // keyAt walks the array in ascending key order.
            this.states.append(keys[i2], parcelables[i2]);
        }
    }

    @Override // app.view.BaseSavedState, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        SparseArray sparseArray = this.states;
        // A null states is written as count 0 with empty arrays, so reading back gives an empty
        // SparseArray rather than null.
        int size = sparseArray != null ? sparseArray.size() : 0;
        parcel.writeInt(size);
        int[] keys = new int[size];
        Parcelable[] parcelableArr = new Parcelable[size];
        for (int i2 = 0; i2 < size; i2++) {
            keys[i2] = this.states.keyAt(i2);
            parcelableArr[i2] = (Parcelable) this.states.valueAt(i2);
        }
        parcel.writeIntArray(keys);
        parcel.writeParcelableArray(parcelableArr, i);
    }

    public CoordinatorSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
