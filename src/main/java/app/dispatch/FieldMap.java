/*
 * Keeps Field entries in insertion order under names passed through
 * ClientSupport.stripFieldPrefix, so put, setField and get all address the same key for a given
 * name. A version counter goes up whenever a put changes what a key maps to. Equality and hashing
 * look only at the config locale and the entries, and iteration walks the stored keys. The
 * caseInsensitive flag is computed once, at construction, from ClientSupport.isRtl on the config
 * locale.
 */
package app.dispatch;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import client.internal.ClientSupport;
import client.internal.ProxyCall;
import io.renbeza.client.domain.TransactionStates;

public final class FieldMap implements Iterable<String>, kotlin.jvm.internal.markers.KMappedMarker {
    public volatile int version;
    public final CurrencyFormatter config;
    public final TransactionStates scope;
    /**
     * Keys here are already stripped by put, so they can differ from the names callers pass in.
     */
    public final LinkedHashMap<String, Field> entries;
    public final boolean caseInsensitive;

    public FieldMap(final CurrencyFormatter config, final TransactionStates scope, final Map<String, Field> map) {
        this.config = config;
        this.scope = scope;
        this.entries = new LinkedHashMap<>();
        // A null map leaves the entries empty. Pairs with a null key or value are skipped, and the
        // rest go through put, so their keys are stripped and version counts each insert.
        if (map != null) {
            final Iterator<Map.Entry<String, Field>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, Field> entry = iterator.next();
                final String key = entry.getKey();
                final Field value = entry.getValue();
                if (key != null && value != null) {
                    this.put(key, value);
                }
            }
        }
        kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new ProxyCall(2, this));
        this.caseInsensitive = ClientSupport.isRtl(this.config.locale);
    }

    public final void put(final String name, final Field field) {
        // LinkedHashMap.put returns the old value, or null for a new key. So version rises on a
        // new key or a changed Field, but not when an equal Field is stored again: putting
        // Field("a","1") twice raises it once.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.entries.put(ClientSupport.stripFieldPrefix(name), field), field)) {
            ++this.version;
        }
    }

    public final void setField(final String str, final Field field) {
        if (field != null && !str.equals("DATE") && !str.equals("TIME") && !str.equals("MONETARY_VALUE")
                && !str.equals("MONETARY_VALUE_SURCHARGE") && !str.equals("MONETARY_VALUE_SUBTOTAL")
                && !str.equals("CURRENCY") && !str.equals("AMOUNT") && !str.equals("AMOUNT_SURCHARGE")) {
            str.equals("AMOUNT_SUBTOTAL");
        }
        // The stored Field has a null name and takes the given field's toString text as its value,
        // which the Field constructor trims again; a null field stores a Field whose value is
        // null.
        String quotedText;
        if (field != null) {
            quotedText = field.toString();
        }
        else {
            quotedText = null;
        }
        this.put(str, new Field(null, quotedText));
    }

    public final Field get(final String name) {
        // Strips the name the same way put does; an absent key gives null.
        return this.entries.get(ClientSupport.stripFieldPrefix(name));
    }

    @Override
    public final boolean equals(final Object o) {
        final boolean b = o instanceof FieldMap;
        boolean b2 = false;
        if (b) {
            if (o != this) {
                // scope, version and caseInsensitive take no part, so two maps with the same
                // locale and entries are equal.
                return kotlin.jvm.internal.Intrinsics.areEqual(this.config.locale, ((FieldMap)o).config.locale) && kotlin.jvm.internal.Intrinsics.areEqual(this.entries, ((FieldMap)o).entries);
            }
            b2 = true;
        }
        return b2;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.config.locale, this.entries);
    }

    @Override
    public final Iterator<String> iterator() {
        // Yields stripped keys in insertion order; removing through this iterator removes the
        // entry without changing version.
        return this.entries.keySet().iterator();
    }

    @Override
    public final String toString() {
        // Builds the locale, ':', the scope, '=' and then the entries in the map's own {key=value}
        // form.
        final StringBuilder sb = new StringBuilder();
        sb.append(this.config.locale);
        sb.append(':');
        sb.append(this.scope);
        sb.append('=');
        sb.append(this.entries);
        return sb.toString();
    }
}
