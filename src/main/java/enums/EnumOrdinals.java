package enums;

/**
 * Enums that travel as ints: a constant is its ordinal plus one, and 0 stands for no constant.
 */
public final class EnumOrdinals {
    private EnumOrdinals() {
    }

    /** The constants of an enum with count constants: 1, 2, ..., count. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /** The ordinal of a constant; 0, no constant, has none. */
    public static int ordinal(int value) {
        if (value == 0) {
            throw new NullPointerException("no constant");
        }
        return value - 1;
    }
}
