/*
 * Destructures a ReceiptToken into token and scheme, and builds read-only sets from varargs.
 */
package io.renbeza.client.domain;

import kotlin.collections.ArraysKt;

import java.util.Collections;
import java.util.Set;

final class DomainUtil__ReceiptKt {

    private DomainUtil__ReceiptKt() {
    }

    // Extension

    public static final String component1(ReceiptToken $this) {
        return $this.getToken();
    }

    public static final Scheme component2(ReceiptToken $this) {
        return $this.getScheme();
    }

    public static final <T> Set<T> unmodifiableSetOf(T... elements) {
        // Duplicates collapse, so (a, b, a) gives two elements, and the returned view rejects
        // changes with UnsupportedOperationException.
        return Collections.unmodifiableSet(ArraysKt.toSet(elements));
    }

}
