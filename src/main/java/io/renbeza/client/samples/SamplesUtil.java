/*
 * Collects constants shared by the samples and forwards randomDelay and the annotation holders to
 * the per-sample classes that implement them. The constants give a default currency, a default
 * wait before an abort, and the abort code and reason of the POS app.
 */
package io.renbeza.client.samples;

import kotlin.jvm.functions.Function0;

public final class SamplesUtil {

    // Carry the annotations of the matching Kotlin properties.
    public static void getDEFAULT_CURRENCY$annotations() {
        SamplesUtil__ClientSamplesKt.getDEFAULT_CURRENCY$annotations();
    }

    public static void getDEFAULT_MAX_WAIT_BEFORE_ABORT$annotations() {
        SamplesUtil__AbortProcessTransactionSamplesKt.getDEFAULT_MAX_WAIT_BEFORE_ABORT$annotations();
    }

    public static void getPOS_APP_ABORT_CODE$annotations() {
        SamplesUtil__AbortProcessTransactionSamplesKt.getPOS_APP_ABORT_CODE$annotations();
    }

    public static void getPOS_APP_ABORT_REASON$annotations() {
        SamplesUtil__AbortProcessTransactionSamplesKt.getPOS_APP_ABORT_REASON$annotations();
    }

    /**
     * Schedules action on the main thread after a random delay of at least 0 and below deltaTime;
     * deltaTime must be positive.
     */
    public static final void randomDelay(long deltaTime, Function0<? extends Object> action) {
        SamplesUtil__AbortProcessTransactionSamplesKt.randomDelay(deltaTime, action);
    }

    public static final String DEFAULT_CURRENCY = "DKK";

    public static final long DEFAULT_MAX_WAIT_BEFORE_ABORT = 2_000L;

    public static final int POS_APP_ABORT_CODE = 42;

    public static final String POS_APP_ABORT_REASON = "POS app abort";
}
