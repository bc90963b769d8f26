package collections;

import kotlin.collections.CollectionsKt;

/**
 * List sizing.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /** The size of a collection, or 10 for an iterable of unknown size. */
    public static int sizeOf(Iterable iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
