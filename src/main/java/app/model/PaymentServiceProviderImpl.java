/*
 * Immutable provider identity holding an id and a name; the id alone drives equality, hashing and
 * the string form, and a static map is shared across all instances.
 */
package app.model;

import io.renbeza.client.domain.PaymentServiceProvider;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class PaymentServiceProviderImpl implements PaymentServiceProvider {

    public final String id;
    public final String name;

    public PaymentServiceProviderImpl(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof PaymentServiceProviderImpl)) return false;
        if (this == that) return true;
        PaymentServiceProviderImpl ref2 = (PaymentServiceProviderImpl) that;
        return Intrinsics.areEqual(id, ref2.id);
    }

    @Override
    public String toString() {
        // Only the id is printed, so CardTokenImpl.toString shows token:id.
        return id;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Created with initial capacity 4 and load factor 1.0.
     */
    public static final ConcurrentHashMap<String, PaymentServiceProvider> cache = new ConcurrentHashMap<>(4, 1.0f);

}
