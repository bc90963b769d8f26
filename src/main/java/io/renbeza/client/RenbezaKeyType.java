package io.renbeza.client;

/**
 * The type of a {@link RenbezaKey}, known by name. A type the SDK does not know is {@link
 * #getUnknown() unknown}.
 *
 * @see RenbezaKeyTypes
 */
public interface RenbezaKeyType {

    /** The name of this type. */
    String getName();

    /** Whether this type is not one of the {@link RenbezaKeyTypes known} ones. */
    boolean getUnknown();

}
