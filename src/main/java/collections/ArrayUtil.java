package collections;

import java.util.Collection;
import java.util.List;

import kotlin.collections.ArraysKt;

/**
 * Arrays as lists and collections.
 */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** A list view of the array. */
    public static <T> List<T> asList(T[] array) {
        return ArraysKt.asList(array);
    }

    public static List<Character> asList(char[] array) {
        return ArraysKt.asList(array);
    }

    public static <T> Collection<T> asCollection(T[] array) {
        return ArraysKt.asList(array);
    }

    /** A new list holding the array's elements. */
    public static <T> List<T> toList(T[] array) {
        return ArraysKt.toList(array);
    }

    /** Adds the array's elements to destination and returns it. */
    public static <T, C extends Collection<? super T>> C toCollection(T[] array, C destination) {
        return ArraysKt.toCollection(array, destination);
    }
}
