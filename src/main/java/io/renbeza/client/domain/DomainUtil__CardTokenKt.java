/*
 * Component accessors that destructure a CardToken into token and provider, and a
 * PaymentServiceProvider into id and name.
 */
package io.renbeza.client.domain;

final class DomainUtil__CardTokenKt {

    private DomainUtil__CardTokenKt() {
    }

    // Extension

    public static final String component1(CardToken $this) {
        return $this.getToken();
    }

    /**
     * Uses getProvider, which is the same value the getPaymentServiceProvider default returns.
     */
    public static final PaymentServiceProvider component2(CardToken $this) {
        return $this.getProvider();
    }

    public static final String component1(PaymentServiceProvider $this) {
        return $this.getId();
    }

    public static final String component2(PaymentServiceProvider $this) {
        return $this.getName();
    }

}
