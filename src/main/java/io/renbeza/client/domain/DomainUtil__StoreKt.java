/*
 * Destructures a Store into its ten fields, from id to time zone, and maps a terminal id to the
 * payment processor whose prefix it starts with.
 */
package io.renbeza.client.domain;

import java.util.TimeZone;

import kotlin.text.StringsKt;

final class DomainUtil__StoreKt {

    private DomainUtil__StoreKt() {
    }

    // Extension

    public static final long component1(Store $this) {
        return $this.getId();
    }

    public static final String component2(Store $this) {
        return $this.getAcquirerStoreId();
    }

    public static final String component3(Store $this) {
        return $this.getName();
    }

    public static final String component4(Store $this) {
        return $this.getAddress();
    }

    public static final String component5(Store $this) {
        return $this.getZip();
    }

    public static final String component6(Store $this) {
        return $this.getCity();
    }

    public static final Country component7(Store $this) {
        return $this.getCountry();
    }

    public static final String component8(Store $this) {
        return $this.getPhone();
    }

    public static final String component9(Store $this) {
        return $this.getBusinessRegistrationNumber();
    }

    public static final TimeZone component10(Store $this) {
        return $this.getTimeZone();
    }

    // Finds the payment processor whose terminal prefix the given terminal id starts with, ignoring case.
    public static final PaymentProcessors processor(String $this$processor) {
        // A null terminal id yields null without scanning.
        if ($this$processor != null) {
            // Candidates are checked in the enum's declaration order and the first match wins, so
            // if one prefix starts another, the earlier constant takes it. With a prefix "ab",
            // both "AB12" and "ab12" match because case is ignored.
            for (PaymentProcessors candidate : PaymentProcessors.values()) {
                if (StringsKt.startsWith($this$processor, candidate.getTerminalPrefix(), true)) {
                    return candidate;
                }
            }
        }
        // Also reached when no prefix matches.
        return null;
    }

}
