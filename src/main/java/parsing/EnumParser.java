package parsing;

/**
 * Parses enum constants by name.
 */
public final class EnumParser {
    public static final EnumParser INSTANCE = new EnumParser();

    private EnumParser() {
    }

    /**
     * The constant of type whose name equals name, ignoring case, or null when name is null or
     * names none of them (or type is not an enum).
     */
    public Object parse(Class type, String name) {
        if (name == null) {
            return null;
        }
        Object[] constants = type.getEnumConstants();
        if (constants == null) {
            return null;
        }
        String wanted = name.trim();
        for (Object constant : constants) {
            if (((Enum) constant).name().equalsIgnoreCase(wanted)) {
                return constant;
            }
        }
        return null;
    }
}
