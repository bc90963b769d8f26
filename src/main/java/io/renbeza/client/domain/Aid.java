package io.renbeza.client.domain;

/**
 * An AID (Application ID) with its name and scheme.
 *
 * @see Scheme
 */
public interface Aid {

    /**
     * Returns the AID.
     *
     * @return the AID
     */
    String getAid();

    /**
     * Returns the name of this AID.
     *
     * @return the name of this AID
     */
    String getName();

    /**
     * Returns the scheme of this AID.
     *
     * @return the scheme of this AID
     */
    String getScheme();

    /**
     * Tells if the given {@code aid} is related to this {@code Aid}.
     */
    boolean related(String aid);

    /**
     * Tells if the given {@code that} {@code Aid} is related to this {@code Aid}.
     */
    default boolean related(Aid that) {
        // A null Aid becomes a null string; the String overload decides how null is handled.
        return related(that != null ? that.getAid() : null);
    }

    /**
     * Tells if the given {@code aid} is contained within this {@code Aid}.
     */
    boolean contains(String aid);

    /**
     * Tells if the given {@code that} {@code Aid} is contained within this {@code Aid}.
     */
    default boolean contains(Aid that) {
        // Same null mapping as related: a null Aid passes null to contains(String).
        return contains(that != null ? that.getAid() : null);
    }

    /**
     * Returns a new {@code Aid} extended with the given {@code postfix}.
     */
    Aid extended(String postfix);

    /**
     * Re-declaring equals and hashCode here does not force implementers to override them, because
     * Object's versions still satisfy the interface.
     */
    @Override
    boolean equals(Object that);

    @Override
    int hashCode();

    @Override
    String toString();

}
