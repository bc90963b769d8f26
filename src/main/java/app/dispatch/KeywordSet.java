/*
 * Holds one shared, ordered set of 39 receipt field keywords, filled once when the class loads,
 * and exposes it through the single instance for iteration and printing. Callers can read the
 * public static set directly or iterate the instance, and both see the same backing set.
 */
package app.dispatch;

import collections.ArrayUtil;
import collections.MapUtil;
import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class KeywordSet implements Iterable, KMappedMarker {
    public static final KeywordSet instance = new KeywordSet();
    /**
     * A LinkedHashSet keeps the listed insertion order, both for iteration and for toString.
     */
    public static final LinkedHashSet keywords = new LinkedHashSet(MapUtil.capacity(39));

    static {
        ArrayUtil.toCollection(new String[]{"AC", "AED", "AI", "AID", "AMN", "AMOUNT", "AMOUNT_SUBTOTAL", "AMOUNT_SURCHARGE", "ARC", "ATC", "ATERM", "AUTH_RESULT", "AUTH_CODE", "BLOCK", "CARD_NAME", "CARD_SCHEME", "CONTACTLESS_USED", "CURRENCY", "CVM_USED", "DATE", "PARTIAL_PAN", "MN", "MONETARY_VALUE", "MONETARY_VALUE_SUBTOTAL", "MONETARY_VALUE_SURCHARGE", "PSN", "SEPARATOR", "STAN", "STORE_ADDRESS", "STORE_BRN", "STORE_CITY", "STORE_COUNTRY", "STORE_NAME", "STORE_PHONE", "STORE_ZIP", "TCC", "TERM", "TIME", "TYPE"}, keywords);
    }

    @Override
    public final Iterator iterator() {
        return keywords.iterator();
    }

    @Override
    public final String toString() {
        return keywords.toString();
    }
}
