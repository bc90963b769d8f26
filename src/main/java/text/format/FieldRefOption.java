/*
 * An option set that names a field and records whether the field prints its value or its name. A
 * null name is stored as an empty string. setName strips a leading FIELD_ prefix, and getValue and
 * setValue turn the flag into text and back. equals and hashCode compare name, flag and options
 * together. toString prints name.value or name.name, then "+" and the sorted option labels when
 * there are options.
 */
package text.format;

import runtime.Objects2;
import text.Strings;
import text.BinaryFormat;
import strings.StringCompare;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public final class FieldRefOption extends OptionSet {
    public String name;
    public boolean useValue;

    public FieldRefOption(final String s, final boolean value, final Option... array) {
        super(Arrays.copyOf(array, array.length));
        if (s == null) {
            this.name = "";
        }
        else {
            this.name = s;
        }
        this.useValue = value;
    }

    public final void setName(final String name) {
        // Strips a case-insensitive "FIELD_" prefix.
        if (StringCompare.startsWith(name, "FIELD_", true)) {
            // The 6 matches the length of "FIELD_", so exactly the prefix is removed.
            this.name = BinaryFormat.drop(6, name);
        }
        else {
            this.name = name;
        }
    }

    /** "value" when the field prints its value, "name" when it prints its name. */
    public final String getValue() {
        return this.useValue ? "value" : "name";
    }

    /**
     * Sets what the field prints from its specifier, in any case: none, "v", "val" or "value" print
     * the value, "n" or "name" the name.
     */
    public final void setValue(final String specifier) {
        // A null specifier counts as the default and selects the value.
        if (specifier == null) {
            this.useValue = true;
            return;
        }
        switch (specifier.toLowerCase(Locale.US)) {
            case "v":
            case "val":
            case "value":
                this.useValue = true;
                break;
            case "n":
            case "name":
                this.useValue = false;
                break;
            default:
                // The specifier is checked after lower-casing, so "VAL" and "Name" are accepted.
                // Any other text throws and leaves useValue as it was.
                throw new IllegalArgumentException("'" + specifier + "' is illegal field specifier");
        }
    }

    @Override // text.format.OptionSet
    public final boolean equals(final Object o) {
        if (!(o instanceof FieldRefOption)) {
            return false;
        }
        if (o != this) {
            final FieldRefOption other = (FieldRefOption) o;
            if (this.useValue != other.useValue
                    || !Objects2.equal(this.name, other.name)
                    || !Objects2.equal(this.optionsByName, other.optionsByName)) {
                return false;
            }
        }
        return true;
    }

    @Override // text.format.OptionSet
    public final int hashCode() {
        return Objects.hash(this.name, this.useValue, this.optionsByName);
    }

    @Override // text.format.OptionSet
    public final String toString() {
        if (super.optionsByName.isEmpty()) {
            return Strings.concat(this.name, ".", this.useValue ? "value" : "name");
        }
        // For example, name "total", useValue false and an option labelled bold give
        // "total.name+[bold]".
        return this.name + "." + (this.useValue ? "value" : "name") + "+" + super.optionsByName.keySet();
    }
}
