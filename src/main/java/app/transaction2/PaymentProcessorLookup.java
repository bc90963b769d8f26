/*
 * Builds once, at class load, a map from each payment-processor enum constant's name() to the
 * constant, in declaration order. Instances are NamedEntry values with a given name that also
 * implement PaymentProcessor.
 */
package app.transaction2;

import io.renbeza.client.domain.PaymentProcessor;
import io.renbeza.client.domain.PaymentProcessors;

import collections.MapUtil;

import java.util.LinkedHashMap;

public final class PaymentProcessorLookup extends NamedEntry implements PaymentProcessor {
    public static final LinkedHashMap byName;

    static {
        PaymentProcessors[] values = PaymentProcessors.values();
        int capacity = MapUtil.mapCapacity(values.length);
        // The capacity never drops below 16, the default table size.
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        for (PaymentProcessors paymentProcessors : values) {
            linkedHashMap.put(paymentProcessors.name(), paymentProcessors);
        }
        byName = linkedHashMap;
    }

    public PaymentProcessorLookup(String name) {
        super(name);
    }
}
