/*
 * Builds two static code formatters: one over the shared failure, transaction and config failure
 * sets, and one over this class. formatCode then chooses between local formatting and the bare
 * number for a secondary code.
 */
package app.dispatch2;

import io.renbeza.client.Failures;
import io.renbeza.client.config.ConfigFailures;
import io.renbeza.client.transaction.TransactionFailures;

import java.util.Arrays;

import common.ConfigFactory;

public final class FailureCodes {
    public static final ConfigFactory failureSet;
    public static final ConfigFactory localFailures;

    static {
        Object[] local = {new FailureCodes()};
        Object[] shared = {Failures.INSTANCE, TransactionFailures.INSTANCE, ConfigFailures.INSTANCE};
        failureSet = new ConfigFactory((Object[]) Arrays.copyOf(shared, 3));
        localFailures = new ConfigFactory((Object[]) Arrays.copyOf(local, 1));
    }

    /**
     * Code 800 with a null or non-negative second code bypasses local formatting: (800, 42) gives
     * 42 and (800, null) gives null. (800, -1), or any other first code, goes to localFailures.
     */
    public static String formatCode(Integer num, Integer num2, boolean verbose) {
        if (num == null || num.intValue() != 800 || num2 != null && num2.intValue() < 0) {
            return localFailures.format(num2, verbose);
        }
        if (num2 != null) {
            return num2.toString();
        }
        return null;
    }

    /**
     * Whether a failure's detailed code is one of the codes under its code: both are local (the
     * client's own), as TraceRef formats them.
     */
    public static boolean isCodeSpecific(io.renbeza.client.Failure failure) {
        TraceRef codes = failure instanceof FailureImpl ? ((FailureImpl) failure).codes : null;
        return codes != null && codes.primary != null && codes.primary.tier.getLocal()
                && codes.secondary != null && codes.secondary.tier.getLocal();
    }
}
