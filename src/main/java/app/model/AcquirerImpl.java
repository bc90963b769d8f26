/*
 * Immutable value type holding an acquirer's id, name and payment processor; equality and hashing
 * use the id alone, so two instances with the same id but different names or processors count as
 * one.
 */
package app.model;

import io.renbeza.client.domain.Acquirer;
import io.renbeza.client.domain.PaymentProcessor;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class AcquirerImpl implements Acquirer {

    public final String id;
    public final String name;
    public final PaymentProcessor processor;

    public AcquirerImpl(String id, String name, PaymentProcessor processor) {
        this.id = id;
        this.name = name;
        this.processor = processor;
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
    public PaymentProcessor getProcessor() {
        return processor;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof AcquirerImpl)) return false;
        if (this == that) return true;
        AcquirerImpl a2 = (AcquirerImpl) that;
        return Intrinsics.areEqual(id, a2.id);
    }

    @Override
    public String toString() {
        return id + ":" + processor;
    }

    @Override
    public int hashCode() {
        // Requires a non-null id, and stays consistent with equals because both look only at the
        // id.
        return id.hashCode();
    }

    /**
     * Static map shared by every instance, created with initial capacity 4 and load factor 1.0.
     */
    public static final ConcurrentHashMap<String, Acquirer> cache = new ConcurrentHashMap<>(4, 1.0f);

}
