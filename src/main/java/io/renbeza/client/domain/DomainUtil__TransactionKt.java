/*
 * Destructures transactions and their CVM, state and type values, and carries minimum-version
 * notes for the Par and PosReferenceNumber names. It also derives surcharge amounts, with both
 * surcharge helpers combining getSurcharge with getAmount.
 */
package io.renbeza.client.domain;

import io.renbeza.client.Entity;
import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.Outcome;
import io.renbeza.client.meta.RenbezaApp;

final class DomainUtil__TransactionKt {

    private DomainUtil__TransactionKt() {
    }

    // Types

    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4")
    public static void Par$annotations() {
    }

    /**
     * Like Par above, this empty method only records the minimum Renbeza app version, 1.5.0, for
     * the PosReferenceNumber name.
     */
    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
    public static void PosReferenceNumber$annotations() {
    }

    // Extension

    public static final Entity component1(Transaction $this) {
        return $this.getEntity();
    }

    public static final String component2(Transaction $this) {
        return $this.getRequestId();
    }

    public static final String component3(Transaction $this) {
        return $this.getBatchNumber();
    }

    public static final long component4(Transaction $this) {
        return $this.getDate();
    }

    public static final Aid component5(Transaction $this) {
        return $this.getAid();
    }

    public static final String component6(Transaction $this) {
        return $this.getPartialPan();
    }

    public static final Amount component7(Transaction $this) {
        return $this.getAmount();
    }

    public static final TransactionType component8(Transaction $this) {
        return $this.getType();
    }

    public static final TransactionState component9(Transaction $this) {
        return $this.getState();
    }

    public static final String component1(TransactionCvm $this) {
        return $this.getName();
    }

    public static final boolean component2(TransactionCvm $this) {
        return $this.getUnknown();
    }

    public static final String component1(TransactionState $this) {
        return $this.getName();
    }

    public static final boolean component2(TransactionState $this) {
        return $this.getUnknown();
    }

    public static final boolean component3(TransactionState $this) {
        return $this.getFinal();
    }

    public static final String component1(TransactionType $this) {
        return $this.getName();
    }

    public static final boolean component2(TransactionType $this) {
        return $this.getUnknown();
    }

    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "2.1.0")
    public static final Amount getAmountSurcharge(Transaction $this) {
        // A null surcharge means none was reported, and the method then returns null rather than a
        // zero amount.
        Long surcharge = $this.getSurcharge();
        if (surcharge != null) {
            // The surcharge takes the currency of the transaction amount, so getAmount must not be
            // null here. A surcharge of 150 on an amount in EUR becomes an Amount of 150 EUR.
            return DomainUtil.amountOf(surcharge.longValue(), $this.getAmount().getCurrency());
        }
        return null;
    }

    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.DEFAULT, version = "2.1.0")
    public static final Amount getAmountWithoutSurcharge(Transaction $this) {
        Amount amount = $this.getAmount();
        Long surcharge = $this.getSurcharge();
        // A missing surcharge counts as zero, so the amount goes through minus(0); with amount
        // 1150 and surcharge 150, the call is amount.minus(150).
        return amount.minus(Long.valueOf(surcharge != null ? surcharge.longValue() : 0L));
    }

}
