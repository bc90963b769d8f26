/*
 * A named option set that also carries transaction-state tags, which restrict the block to
 * transactions in those states. A null name becomes "DEFAULT". setValue parses a comma list into
 * tags and getValue joins them back with commas. equals and hashCode both cover name, tags and the
 * inherited options, so sets that differ only in tags are distinct. toString joins the parts with
 * "+": name, then the tag set, then the sorted option labels, each part only when non-empty. For
 * example, no tags and the options bold and italic give "DEFAULT+[bold, italic]".
 */
package text.format;

import runtime.Objects2;
import kotlin.collections.EmptySet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import io.renbeza.client.domain.TransactionStates;

public final class CompoundOption extends OptionSet {
    public final LinkedHashSet<String> tags;
    public String name;

    public CompoundOption(String id, final Option... array) {
        super(Arrays.copyOf(array, array.length));
        if (id == null) {
            id = "DEFAULT";
        }
        this.name = id;
        final LinkedHashSet s = new LinkedHashSet();
        // Adding the empty set adds nothing, so a new instance starts with no tags.
        s.addAll(EmptySet.INSTANCE);
        this.tags = (LinkedHashSet<String>) s;
    }

    /** The block's transaction states, comma separated; null when it has none. */
    public final String getValue() {
        if (this.tags.isEmpty()) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (Object tag : this.tags) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(tag);
        }
        return sb.toString();
    }

    /**
     * Adds the transaction states named in value, comma separated and in any case, to the tags: a
     * block with states renders only for a transaction in one of them.
     */
    public final void setValue(final String value) {
        if (value == null) {
            return;
        }
        // Each part is trimmed and upper-cased in Locale.US before the enum lookup, so " a ,b"
        // looks up "A" and then "B".
        for (String part : value.split(",")) {
            final String state = part.trim().toUpperCase(Locale.US);
            try {
                ((Set) this.tags).add(TransactionStates.valueOf(state));
            }
            catch (IllegalArgumentException e) {
                // Parts added before the bad one stay in tags, because the loop stops only at the
                // failing part.
                throw new IllegalArgumentException("invalid block transaction state: " + state, e);
            }
        }
    }

    @Override // text.format.OptionSet
    public final boolean equals(final Object o) {
        if (!(o instanceof CompoundOption)) {
            return false;
        }
        CompoundOption compoundOption;
        String name;
        LinkedHashSet<String> tags;
        TreeMap<String, Option> optionsByName;
        // An identity match returns true at once. Otherwise name, tags and options are compared in
        // that order, and the first mismatch returns false.
        if (o != (compoundOption = this)) {
            if (Objects2.equal((Object) (name = compoundOption.name), (Object) ((CompoundOption) (compoundOption = (CompoundOption) o)).name)) {
                tags = this.tags;
                if (Objects2.equal(tags, compoundOption.tags)) {
                    optionsByName = this.optionsByName;
                    if (!Objects2.equal(optionsByName, compoundOption.optionsByName)) {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override // text.format.OptionSet
    public final int hashCode() {
        return Objects.hash(this.name, this.tags, this.optionsByName);
    }

    @Override // text.format.OptionSet
    public final String toString() {
        final LinkedHashSet<String> tags = this.tags;
        if (tags.isEmpty()) {
            if (super.optionsByName.isEmpty()) {
                return this.name;
            }
            return this.name + "+" + super.optionsByName.keySet();
        }
        else {
            if (super.optionsByName.isEmpty()) {
                return this.name + "+" + tags;
            }
            return this.name + "+" + tags + "+" + super.optionsByName.keySet();
        }
    }
}
