/*
 * Numbered component accessors that destructure an Acquirer into id, name and processor, and a
 * PaymentProcessor into name and unknown flag. The overloads share names but differ by receiver
 * type.
 */
package io.renbeza.client.domain;

final class DomainUtil__AcquirerKt {

    private DomainUtil__AcquirerKt() {
    }

    // Extension

    public static final String component1(Acquirer $this) {
        return $this.getId();
    }

    public static final String component2(Acquirer $this) {
        return $this.getName();
    }

    public static final boolean component2(PaymentProcessor $this) {
        return $this.getUnknown();
    }

    public static final String component1(PaymentProcessor $this) {
        return $this.getName();
    }

    public static final PaymentProcessor component3(Acquirer $this) {
        return $this.getProcessor();
    }

}
