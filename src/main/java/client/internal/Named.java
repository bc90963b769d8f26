package client.internal;

/**
 * Implemented by SimpleName and IdentifiedValue.
 */
public interface Named {

    /**
     * Returns the name of this object.
     *
     * @return the name of this object.
     */
    public String getName();

}
