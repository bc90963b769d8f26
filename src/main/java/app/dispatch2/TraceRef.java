/*
 * Pairs a primary tier code with an optional secondary one, and compares and hashes on both. It
 * renders them as primary/secondary, with local codes written out by the FailureCodes formatters.
 */
package app.dispatch2;

import io.renbeza.client.Failures;
import io.renbeza.client.Tier;

import java.util.Objects;

import common.ConfigFactory;
import text.Strings;

public final class TraceRef {
    public final TierKey primary;
    public final TierKey secondary;

    public TraceRef(TierKey primary, TierKey secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TraceRef)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        TraceRef traceRef = (TraceRef) obj;
        TierKey otherPrimary = traceRef.primary;
        return Objects.equals(this.primary, otherPrimary) && Objects.equals(secondary, traceRef.secondary);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(primary, secondary);
    }

    @Override
    public final String toString() {
        TierKey primary = this.primary;
        Object first = primary;
        // A local primary is formatted by failureSet; a non-local one prints as its TierKey.
        int code = primary.code;
        Tier tier = primary.tier;
        boolean local = tier.getLocal();
        int offset = 1;
        if (local) {
            Failures failures = Failures.INSTANCE;
            String[] labels = Failures2.ignoredPackages;
            ConfigFactory factory = FailureCodes.failureSet;
            Integer boxed = code;
            first = FailureCodes.failureSet.format(boxed, true);
        }
        TierKey secondary = this.secondary;
        Integer localCode = null;
        Object second = null;
        // A local secondary goes through formatCode, which gets the primary's code only when the
        // primary is also local. So a local primary 800 with a non-negative secondary prints the
        // bare secondary number.
        if (secondary != null && secondary.tier.getLocal()) {
            ConfigFactory factory = FailureCodes.failureSet;
            if (tier.getLocal()) {
                localCode = code;
                second = localCode;
            }
            second = FailureCodes.formatCode(localCode, secondary.code, true);
        } else if (secondary != null) {
            int secondaryCode = secondary.code;
            // offset skips a minus sign: it is 1 for negative codes and 0 otherwise.
            if (secondaryCode >= 0) {
                offset = 0;
            }
            String text = String.valueOf(secondaryCode);
            second = text;
            // Long codes are split after their first three digits
            if (text.length() >= offset + 7) {
                offset += 3;
                second = Strings.concat(text.substring(0, offset), "-", text.substring(offset));
            }
        }
        // With no secondary, only the primary is printed.
        if (second == null) {
            return String.valueOf(first);
        }
        return first + "/" + second;
    }
}
