/*
 * A line of selectors, built as an OptionList with no options. compoundsOf turns the results into
 * the item collection, and the flat flag decides whether toString wraps the output in parentheses.
 * firstCompound returns the first CompoundOption among the items.
 */
package text.format;

import runtime.Objects2;
import collections.CellJoiner;
import kotlin.collections.EmptySet;
import collections.MapUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SelectorList extends OptionList {
    public final boolean flat;

    public SelectorList(final boolean flat, final List results, final int mask) {
        // Zero options are passed, so optionsByName starts empty.
        super(compoundsOf(results, mask));
        this.flat = flat;
    }

    /** An empty line, as the template parser starts one. */
    public SelectorList(final boolean flat) {
        this(flat, null, 0x2);
    }

    /**
     * No results give the shared empty set, and one result gives a singleton. Two or more give a
     * LinkedHashSet that keeps the order of first appearance and drops duplicates, so [a, b, a]
     * becomes {a, b}.
     */
    private static Set compoundsOf(List results, int mask) {
        Iterable source;
        // Bit 0x2 of the mask replaces the given results with an empty set.
        if ((mask & 0x2) != 0x0) {
            source = EmptySet.INSTANCE;
        } else {
            source = results;
        }
        Objects2.requireParam("<this>", source);
        Set compounds;
        int size;
        // An Iterable that is not a Collection has no size, so it is copied into a set first and
        // the set's size decides the result.
        if (!(source instanceof Collection)) {
            compounds = new LinkedHashSet();
            CellJoiner.copyInto(source, (Collection) compounds);
            size = compounds.size();
            if (size == 0) {
                compounds = EmptySet.INSTANCE;
            } else {
                if (size != 1) {
                    return compounds;
                }
                compounds = Collections.singleton(compounds.iterator().next());
                Objects2.requireResult("singleton(...)", compounds);
                return compounds;
            }
        } else {
            size = ((Collection) source).size();
            if (size == 0) {
                compounds = EmptySet.INSTANCE;
            } else {
                // A List's single element is read by index; other collections need an iterator.
                if (size == 1) {
                    Object o;
                    if (source instanceof List) {
                        o = ((List) source).get(0);
                    } else {
                        o = source.iterator().next();
                    }
                    compounds = Collections.singleton(o);
                    Objects2.requireResult("singleton(...)", compounds);
                    return compounds;
                }
                // The set's capacity is derived from the source size, so it should not need to
                // grow while copying.
                LinkedHashSet set = new LinkedHashSet(MapUtil.mapCapacity(((Collection) source).size()));
                CellJoiner.copyInto(source, (Collection) set);
                compounds = set;
            }
        }
        return compounds;
    }

    /**
     * Walks the items in order and returns null when none is a CompoundOption.
     */
    public final CompoundOption firstCompound() {
        final Iterator<OptionSet> iterator = super.items.iterator();
        Object next;
        do {
            if (!iterator.hasNext()) {
                next = null;
                break;
            }
            next = iterator.next();
        } while (!(next instanceof CompoundOption));
        if (next instanceof CompoundOption) {
            return (CompoundOption) next;
        }
        return null;
    }

    @Override // text.format.OptionList, text.format.OptionSet
    public final String toString() {
        if (this.flat) {
            if (super.optionsByName.isEmpty()) {
                return super.items.toString();
            }
            return super.items + "+" + super.optionsByName.keySet();
        }
        if (super.optionsByName.isEmpty()) {
            // When the line is not flat, an item 'x' with no options prints as "(['x'])".
            return "(" + super.items + ")";
        }
        return "(" + super.items + "+" + super.optionsByName.keySet() + ")";
    }
}
