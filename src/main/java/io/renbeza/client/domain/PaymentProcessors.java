/*
 * Lists the known payment processors, each with a terminal prefix and a size limit for POS
 * reference numbers. The one-argument constructor sets that limit to 32. all() builds a new array
 * on every call, so callers may change it without affecting other callers.
 */
package io.renbeza.client.domain;

/**
 * The known payment processors.
 * <p>
 * Each has a terminal prefix and a maximum size for POS reference numbers, 32 unless given.
 */

public enum PaymentProcessors implements PaymentProcessor {

    ELAVON("ELVN"),
    /**
     * NETS caps POS reference numbers at 18 instead of the default 32.
     */
    NETS("ZPY", 18),
    PAYCORE("PYCR", 0),
    PEP("PEP0"),
    POST_FINANCE("PSTF"),
    RAPYD("VLTR"),
    SIA("SIA0"),
    /**
     * SWEDBANK caps them at 23.
     */
    SWEDBANK("SWDB", 23)
    ;

    public static final PaymentProcessors[] all() {
        return new PaymentProcessors[] {
                ELAVON,
                NETS,
                PAYCORE,
                PEP,
                POST_FINANCE,
                RAPYD,
                SIA,
                SWEDBANK
        };
    }

    /**
     * Delegates with 32, which ELAVON, PEP, POST_FINANCE, RAPYD and SIA all receive.
     */
    PaymentProcessors(final String terminalPrefix) {
        this(terminalPrefix, 32);
    }

    PaymentProcessors(final String terminalPrefix, int posReferenceNumberMaxSize) {
        this.terminalPrefix = terminalPrefix;
        this.posReferenceNumberMaxSize = posReferenceNumberMaxSize;
    }

    @Override
    public String getName() {
        return name();
    }

    public final int getPosReferenceNumberMaxSize() {
        return posReferenceNumberMaxSize;
    }

    public final String getTerminalPrefix() {
        return terminalPrefix;
    }

    @Override
    public boolean getUnknown() {
        return unknown;
    }

    /**
     * No constructor sets this field, so it starts false for every constant and stays mutable.
     */
    public boolean unknown;
    public final int posReferenceNumberMaxSize;
    public final String terminalPrefix;
}
