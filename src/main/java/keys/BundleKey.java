package keys;

/**
 * A key of a bundle entry: the name under which both sides store the value, and the type that the
 * reading side expects.
 */
public final class BundleKey {
    public final String name;
    public final Class type;

    public BundleKey(String name, Class type) {
        this.name = name;
        this.type = type;
    }

    public final int hashCode() {
        return name.hashCode();
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BundleKey)) {
            return false;
        }
        BundleKey that = (BundleKey) other;
        return name.equals(that.name) && type.equals(that.type);
    }

    public final String toString() {
        return name + ":" + type.getSimpleName();
    }
}
