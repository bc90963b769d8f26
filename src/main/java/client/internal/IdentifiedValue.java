package client.internal;

/*
 * Wraps a named value with a {@code toString()} method that outputs the
 * given name followed by a ':' followed by the identity hash code of the
 * object.
 */
public final class IdentifiedValue implements Named {

    /**
     * label and name always hold the same string.
     */
    public final String label;
    public final String name;
    public final Object value;
    // The value is the lock that the holders of this id synchronize on.
    public final Object lock;

    public IdentifiedValue(String name, Object value) {
        this.label = name;
        this.name = name;
        this.value = value;
        this.lock = value;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String toString() {
        Object value = this.value;
        // A value that is this object itself prints as the plain name.
        if (value == this) return name;
        // Identity hash, so equal but distinct values print differently. A null value prints as 0.
        int hash = System.identityHashCode(value);
        return label + ":" + hash;
    }

}
