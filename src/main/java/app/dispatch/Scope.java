/*
 * Tracks one nesting level of template evaluation: a field map shared with the caller, the current
 * key, filter, mode, origin and frame, plus the variables bound while the scope is active. bind
 * writes a cell's text into the shared map under the stripped variable name and records the
 * variable; calling unbind after a run of bind calls then removes every recorded name. wrap marks
 * values as ignored by comparing them with a per-scope random id. fail and toString turn the
 * scope's state into the message of an unchecked ScopeException.
 */
package app.dispatch;

import app.holder.StateHolder;
import client.internal.ClientSupport;
import runtime.Objects2;
import table.TableCell;
import text.format.CompoundOption;
import text.format.FieldRefOption;
import text.format.OptionList;
import text.format.QuotedText;
import text.format.SelectorList;
import text.format.VariableOption;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

public final class Scope {
    public final FieldMap context;
    public int level;
    public final int options;
    public final Object marker;
    public final LinkedList added = new LinkedList();
    public CompoundOption key;
    public final LinkedList pending;
    public SelectorList frame;
    /**
     * Random for each instance, so a value equals it only if it came from this same scope's id.
     */
    public final String ignoreId;
    public QuotedText mode;
    public FieldRefOption filter;
    public OptionList origin;

    public Scope(StateHolder stateHolder, FieldMap fieldMap, int i, Object obj) {
        this.context = fieldMap;
        this.options = i;
        this.marker = obj;
        this.ignoreId = "IGNORE-" + UUID.randomUUID();
        this.pending = new LinkedList();
    }

    /**
     * Bit 0 of i discards str, and a null str makes the message this scope's toString. For
     * example, fail(s, "x", 1) throws with the "Scope[...]" text rather than "x".
     */
    public static void fail(Scope scope, String str, int i) {
        if ((i & 1) != 0) {
            str = null;
        }
        if (str == null) {
            str = scope.toString();
        }
        // ScopeException is a checked exception; sneakyThrow raises it without a throws clause.
        throw sneakyThrow(new ScopeException(scope, str, null));
    }

    /**
     * A null option does nothing, and a non-null obj must be a TableCell or the cast fails. Null
     * text removes the entry instead of storing it, and the option is recorded in either case so
     * that unbind clears it.
     */
    public final void bind(VariableOption variableOption, Object obj) {
        String text;
        if (variableOption != null) {
            if (obj != null) {
                text = ((TableCell) obj).text();
            } else {
                text = null;
            }
            Map map = this.context.entries;
            String stripFieldPrefix = ClientSupport.stripFieldPrefix(variableOption.name);
            if (text == null) {
                map.remove(stripFieldPrefix);
            } else {
                map.put(stripFieldPrefix, new Field(null, text));
            }
            this.added.add(variableOption);
        }
    }

    /**
     * With no current key, this never matches. A null argument matches any current key; otherwise
     * only the names are compared.
     */
    public final boolean matches(CompoundOption compoundOption) {
        if (this.key == null) {
            return false;
        }
        if (compoundOption == null) {
            return true;
        }
        CompoundOption compoundOption2 = this.key;
        return Objects2.areEqual(compoundOption.name, compoundOption2 != null ? compoundOption2.name : null);
    }

    public final ScopeValue wrap(Object obj) {
        // Null and the sentinel id both count as ignored, and the value itself is kept either way.
        return new ScopeValue(obj, obj == null || obj.equals(this.ignoreId));
    }

    public final void unbind() {
        LinkedList linkedList = this.added;
        Iterator it = linkedList.iterator();
        while (it.hasNext()) {
            this.context.entries.remove(ClientSupport.stripFieldPrefix(((VariableOption) it.next()).name));
        }
        // Clearing the list after the removals means a second unbind does nothing until bind is
        // called again.
        linkedList.clear();
    }

    @Override
    public final String toString() {
        String str;
        CompoundOption compoundOption = this.key;
        int i = this.level;
        // The output has the form "Scope[key=level" plus one "; part" for each filter, mode,
        // origin, non-empty pending list and frame present, then "]".
        String str2 = "Scope[" + compoundOption + "=" + i;
        FieldRefOption fieldRefOption = this.filter;
        if (fieldRefOption != null) {
            str = str2 + "; " + fieldRefOption;
        } else {
            str = str2;
        }
        QuotedText quotedText = this.mode;
        if (quotedText != null) {
            str = str + "; " + quotedText;
        }
        OptionList optionList = this.origin;
        if (optionList != null) {
            str = str + "; " + optionList;
        }
        LinkedList linkedList = this.pending;
        if (!linkedList.isEmpty()) {
            str = str + "; " + linkedList;
        }
        SelectorList selectorList = this.frame;
        if (selectorList != null) {
            str = str + "; " + selectorList;
        }
        return str + "]";
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
