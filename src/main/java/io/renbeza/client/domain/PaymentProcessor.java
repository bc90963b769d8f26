package io.renbeza.client.domain;

/**
 * A payment processor, known by name. A processor the SDK does not know is {@link #getUnknown()
 * unknown}.
 *
 * @see PaymentProcessors
 */
public interface PaymentProcessor {

    /** The name of this processor. */
    String getName();

    /** Whether this processor is not one of the {@link PaymentProcessors known} ones. */
    boolean getUnknown();

}
