/*
 * Destructures a Batch into number, type, date, currency and amount, an order unlike the getters'
 * declaration order. It also converts a char, String or int to a BatchType through
 * BatchType.Types.of.
 */
package io.renbeza.client.domain;

import java.util.Currency;

final class DomainUtil__BatchKt {

    private DomainUtil__BatchKt() {
    }

    // Extension

    public static final String component1(Batch $this) {
        return $this.getBatchNumber();
    }

    /**
     * May yield null for Renbeza app versions below 1.5.0, per getBatchType's Compatibility note;
     * component5 likewise may be null below 1.7.0.
     */
    public static final BatchType component2(Batch $this) {
        return $this.getBatchType();
    }

    public static final long component3(Batch $this) {
        return $this.getDate();
    }

    public static final Currency component4(Batch $this) {
        return $this.getCurrency();
    }

    public static final Amount component5(Batch $this) {
        return $this.getAmount();
    }

    public static final BatchType batchTypeOf(char $receiver) {
        return BatchType.Types.of($receiver);
    }

    public static final BatchType batchTypeOf(String $receiver) {
        return BatchType.Types.of($receiver);
    }

    public static final BatchType batchTypeOf(int $receiver) {
        return BatchType.Types.of($receiver);
    }

}
