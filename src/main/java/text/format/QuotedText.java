/*
 * An option set that holds literal text. Null text is stored as an empty string. equals and
 * hashCode compare the text and the options together. toString puts the text in single quotes,
 * followed by "+" and the sorted option labels when there are options. For example, text abc with
 * an option labelled bold gives 'abc'+[bold].
 */
package text.format;

import runtime.Objects2;
import text.Strings;

import java.util.Arrays;
import java.util.Objects;
import java.util.TreeMap;

public final class QuotedText extends OptionSet {
    public String text;

    public QuotedText(String text, final Option... array) {
        super(Arrays.copyOf(array, array.length));
        String value;
        if (text == null || (value = text.toString()) == null) {
            value = "";
        }
        this.text = value;
    }

    @Override // text.format.OptionSet
    public final boolean equals(final Object o) {
        if (!(o instanceof QuotedText)) {
            return false;
        }
        QuotedText quotedText;
        String text;
        TreeMap<String, Option> optionsByName;
        if (o != (quotedText = this)) {
            // The texts are compared first; options are compared only when the texts match.
            if (Objects2.equal((Object) (text = quotedText.text), (Object) ((QuotedText) (quotedText = (QuotedText) o)).text)) {
                optionsByName = this.optionsByName;
                if (!Objects2.equal(optionsByName, quotedText.optionsByName)) {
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
        return Objects.hash(this.text, this.optionsByName);
    }

    @Override // text.format.OptionSet
    public final String toString() {
        if (super.optionsByName.isEmpty()) {
            return Strings.surround("'", this.text, "'");
        }
        return "'" + this.text + "'+" + super.optionsByName.keySet();
    }
}
