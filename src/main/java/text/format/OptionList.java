/*
 * An option set that also holds an ordered list of child option sets. The collection is copied
 * into a LinkedList at construction, and iteration walks that list. equals and hashCode cover the
 * items and the options together. toString prints the items list, then "+" and the sorted option
 * labels when there are options.
 */
package text.format;

import runtime.Objects2;
import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class OptionList extends OptionSet implements Iterable, KMappedMarker {
    public final LinkedList<OptionSet> items;

    public OptionList(final Collection<? extends OptionSet> collection, final Option... array) {
        super(Arrays.copyOf(array, array.length));
        final LinkedList<OptionSet> items = new LinkedList<OptionSet>();
        // LinkedList.addAll copies the elements, so later changes to the argument collection do
        // not alter items.
        items.addAll(collection);
        this.items = items;
    }

    @Override // text.format.OptionSet
    public final boolean equals(final Object o) {
        if (!(o instanceof OptionList)) {
            return false;
        }
        if (o != this) {
            final OptionList other = (OptionList) o;
            if (!Objects2.equal(this.items, other.items)
                    || !Objects2.equal(super.optionsByName, other.optionsByName)) {
                return false;
            }
        }
        return true;
    }

    @Override // text.format.OptionSet
    public final int hashCode() {
        return Objects.hash(this.items, super.optionsByName);
    }

    @Override // java.lang.Iterable
    public final Iterator<OptionSet> iterator() {
        return this.items.iterator();
    }

    @Override // text.format.OptionSet
    public String toString() {
        if (super.optionsByName.isEmpty()) {
            return this.items.toString();
        }
        return this.items + "+" + super.optionsByName.keySet();
    }
}
