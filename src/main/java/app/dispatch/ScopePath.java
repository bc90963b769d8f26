/*
 * A lookup path made of a head option list and a tail list. Iteration walks only the tail, while
 * equality covers both parts.
 */
package app.dispatch;

import kotlin.jvm.internal.markers.KMappedMarker;
import runtime.Objects2;
import text.format.OptionList;

import java.util.Iterator;
import java.util.List;

public final class ScopePath implements Iterable, KMappedMarker {
    public final OptionList head;
    public final List tail;

    public ScopePath(OptionList lookupPathEntry, List list) {
        this.head = lookupPathEntry;
        this.tail = list;
    }

    @Override
    public final boolean equals(Object obj) {
        // A non-ScopePath, including null, is unequal; the same reference is equal without
        // comparing fields.
        if (obj instanceof ScopePath) {
            if (this != obj) {
                ScopePath scopePath = (ScopePath) obj;
                if (!Objects2.areEqual(this.head, scopePath.head) || !Objects2.areEqual(this.tail, scopePath.tail)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the head only, which stays consistent with equals because equal paths have equal
        // heads; a null head throws here.
        return this.head.hashCode();
    }

    @Override
    public final Iterator iterator() {
        return this.tail.iterator();
    }

    @Override
    public final String toString() {
        // An empty tail prints just the head; otherwise the output looks like "h+[a, b]".
        List list = this.tail;
        if (list.isEmpty()) {
            return this.head.toString();
        }
        return this.head + "+" + list;
    }
}
