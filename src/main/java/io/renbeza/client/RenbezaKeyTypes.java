package io.renbeza.client;

/**
 * The known key types. A type of another name is unknown.
 */
public enum RenbezaKeyTypes implements RenbezaKeyType {

    /** The key that passwords are encrypted with. */
    PASSWORD;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public boolean getUnknown() {
        return false;
    }
}
