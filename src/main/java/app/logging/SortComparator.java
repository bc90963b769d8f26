package app.logging;

import K.D_2;
import K.O_2;

import android.view.View;

import java.io.File;
import java.util.Comparator;
import java.util.WeakHashMap;

/**
 * The ordering depends on kind. Each kind casts both arguments to its own element type without
 * checking.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        File firstFile;
        File secondFile;
        switch (this.kind) {
            case 0: {
                firstFile = (File) first;
                secondFile = (File) second;
                String firstName = firstFile.getName();
                String secondName = secondFile.getName();
                // Identical name references compare as 0. A null name sorts first, and the rest
                // follow String order.
                return firstName != secondName ? (firstName == null ? -1 : (secondName == null ? 1 : firstName.compareTo(secondName))) : 0;
            }
            case 1: {
                d0.n_2 firstTask = (d0.n_2) first;
                d0.n_2 secondTask = (d0.n_2) second;
                // Elements with null d sort last. Among the rest, a true a sorts first, then b
                // descending, then c ascending.
                return firstTask.d == null != (secondTask.d == null)
                    ? (firstTask.d == null ? 1 : -1)
                    : (firstTask.a == secondTask.a
                    ? (secondTask.b - firstTask.b != 0 ? secondTask.b - firstTask.b : (firstTask.c - secondTask.c != 0 ? firstTask.c - secondTask.c : 0))
                    : !firstTask.a ? 1 : -1);
            }
            case 2: {
                return ((q.f_2) first).h - ((q.f_2) second).h;
            }
            case 3: {
                View firstView = (View) first;
                View secondView = (View) second;
                WeakHashMap views = O_2.a;
                float firstZ = D_2.m(firstView);
                float secondZ = D_2.m(secondView);
                // Descending: the higher value sorts first.
                return firstZ > secondZ ? -1 : (firstZ < secondZ ? 1 : 0);
            }
            default: {
                View firstView = (View) first;
                View secondView = (View) second;
                // Ascending by top edge.
                return firstView.getTop() - secondView.getTop();
            }
        }
    }
}
