package collections;

import kotlin.collections.CollectionsKt;

/**
 * Collection checks.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /** Throws the ArithmeticException of an index that overflowed. */
    public static void throwIndexOverflow() {
        CollectionsKt.throwIndexOverflow();
    }

    public static boolean contains(Iterable iterable, Object element) {
        return CollectionsKt.contains(iterable, element);
    }
}
