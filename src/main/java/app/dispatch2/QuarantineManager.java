/*
 * Keeps process-wide quarantine state in static fields: a capability node held in a timed store, a
 * recorded timestamp and a failure-count map. It also enforces, queries and reports that state.
 * enforceQuarantine feeds failures with at least 200 attempts into the store through the kind-0
 * merge function. computeQuarantine asks QuarantineComputer whether the held entry is still active
 * given its age. The describe and output methods render the same fields as text, JSON, CSV or a
 * PersistableBundle, and logging happens only when a client logger exists with level 4 enabled.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;

import app.logging.TaggedLogger;
import app.model.ClientLambda;
import client.internal.ClientSupport;
import client.internal.DispatchFunction;
import client.internal.ServerTime;
import client.internal.TimedValue;
import factory.ClientFactory;
import format.Formatter2;
import logging.ExtendedLogger;
import logging2.LogMessage;
import runtime.Objects2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Used through the singleton INSTANCE; all state is static, so any instance would see the same
 * values.
 */
public final class QuarantineManager implements ResultMapper {
    /**
     * Nullable timestamp in milliseconds, turned into a Date or formatted text in every report.
     */
    public static Long recordedAt;
    public static final QuarantineManager INSTANCE = new QuarantineManager();
    /**
     * Concurrent map reported whole in diagnostics, but only by its keys in the short string form.
     */
    public static final ConcurrentHashMap failureCounts = new ConcurrentHashMap(16);
    /**
     * Timed holder of the current quarantine CapabilityNode; its value, age reads and updates
     * drive every quarantine decision here.
     */
    public static final TimedValue quarantineStore = new TimedValue();

    /**
     * Returns the client's logger only when a client exists and level 4 is enabled, so callers
     * treat null as "do not log".
     */
    public static TaggedLogger currentLogger() {
        RenbezaClient renbezaClient = ClientFactory.client;
        TaggedLogger taggedLogger = renbezaClient != null ? renbezaClient.getLogger() : null;
        if (taggedLogger != null && taggedLogger.logger.isEnabled(4)) return taggedLogger;
        return null;
    }

    /**
     * Reads the store through readAge in milliseconds with the COMMIT_RECORD function; the result
     * is used as a millisecond timestamp, and null means no end time is known.
     */
    public static Long quarantinedUntil() {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        DispatchFunction dispatchFunction = DispatchFunction.COMMIT_RECORD;
        return (Long) quarantineStore.readAge(timeUnit, dispatchFunction);
    }

    /**
     * Adds the recorded time, quarantine end, held failure descriptor and failure counts to the
     * builder it is given, passing nulls through for missing values, and returns that same
     * builder.
     */
    public static OutputBuilder addDiagnostics(OutputBuilder outputBuilder) {
        Long recorded = recordedAt;
        Date date = null;
        if (recorded != null) {
            long l = recorded.longValue();
            date = new Date(l);
        }
        outputBuilder.addEntry("recorded", date, true);
        Long until = quarantinedUntil();
        Date date2 = null;
        if (until != null) {
            long l = until.longValue();
            date2 = new Date(l);
        }
        outputBuilder.addEntry("quarantinedUntil", date2, false);
        CapabilityNode capabilityNode = (CapabilityNode) quarantineStore.value();
        outputBuilder.addEntry("failure", capabilityNode != null ? capabilityNode.descriptor : null, false);
        outputBuilder.addEntry("failures", failureCounts, true);
        return outputBuilder;
    }

    public static void enforceQuarantine(FailureImpl failureImpl, ClientCapabilities clientCapabilities) {
        // Failures below 200 attempts never start a quarantine; failures built by
        // QuarantineComputer always pass this check.
        if (failureImpl.attempts < 200) return;
        CapabilityNode capabilityNode = new CapabilityNode(failureImpl, clientCapabilities, null);
        // The new node has no parent; the kind-0 merge decides whether it replaces the held node
        // or only pushes these capabilities into it.
        BranchingFunction branchingFunction = new BranchingFunction(0, clientCapabilities);
        Long l = quarantineStore.update(capabilityNode, branchingFunction);
        // A null result from update means nothing is logged; otherwise the value is formatted as
        // the start of the quarantine window.
        if (l == null) return;
        TaggedLogger taggedLogger = currentLogger();
        if (taggedLogger != null) {
            ExtendedLogger extendedLogger = taggedLogger.logger;
            if (extendedLogger.isEnabled(6)) {
                SimpleDateFormat simpleDateFormat = ServerTime.ISO_FORMAT;
                String from = Formatter2.formatTime(l);
                Long until = quarantinedUntil();
                String to;
                // The window end falls back to "?" when no end time is known or it cannot be
                // formatted.
                if (until == null || (to = Formatter2.formatTime(until.longValue())) == null) {
                    to = "?";
                }
                LogMessage logMessage = extendedLogger.warnWith("Quarantine enforced within [%s, %s]", from, to);
                if (logMessage != null) {
                    extendedLogger.withSpan(extendedLogger.getTagName(), 6, logMessage);
                } else if (logMessage != null) {
                    extendedLogger.logAt(6, logMessage, extendedLogger.getTagName());
                }
            }
        }
        // After the warning, the whole state is logged as JSON at level 5 when that level is
        // enabled.
        TaggedLogger taggedLogger2 = currentLogger();
        if (taggedLogger2 == null) return;
        ExtendedLogger extendedLogger = taggedLogger2.logger;
        if (!extendedLogger.isEnabled(5)) return;
        OutputType<String> jSON = OutputTypes.JSON;
        Object object = INSTANCE.toOutput(jSON);
        if (object instanceof LogMessage) {
            extendedLogger.withSpan(extendedLogger.getTagName(), 5, (LogMessage) object);
            return;
        }
        if (object != null) {
            extendedLogger.logAt(5, object, extendedLogger.getTagName());
        }
    }

    @Override
    public boolean immutable() {
        // Reports the state as mutable, since the static fields change between calls.
        return false;
    }

    @Override
    public OutputBuilder mapResult(OutputBuilder outputBuilder, Integer n) {
        addDiagnostics(outputBuilder);
        return outputBuilder;
    }

    /**
     * Reads the store with its age in minutes and lets QuarantineComputer decide; returns a new
     * node while the quarantine is active, or null once it has expired.
     */
    public final CapabilityNode computeQuarantine(int code) {
        QuarantineComputer quarantineComputer = new QuarantineComputer(code, this);
        TimeUnit timeUnit = TimeUnit.MINUTES;
        ClientLambda clientLambda = new ClientLambda(quarantineComputer);
        return (CapabilityNode) quarantineStore.readAge(timeUnit, clientLambda);
    }

    /**
     * Formats the recorded and end times as text and passes them, with the held value and the
     * counts, to Formatter2.describe, flagging whether an end time exists.
     */
    public final String describeState() {
        Long until = quarantinedUntil();
        Long recorded = recordedAt;
        String untilText = null;
        String recordedText;
        if (recorded != null) {
            long l = recorded.longValue();
            SimpleDateFormat simpleDateFormat = ServerTime.ISO_FORMAT;
            recordedText = Formatter2.formatTime(l);
        } else {
            recordedText = null;
        }
        if (until != null) {
            long l = until.longValue();
            SimpleDateFormat simpleDateFormat = ServerTime.ISO_FORMAT;
            untilText = Formatter2.formatTime(l);
        }
        return Formatter2.describe(this, new Object[] { recordedText, untilText, quarantineStore.value(), failureCounts }, until != null);
    }

    @Override
    public final String toString() {
        return this.describeState();
    }

    @Override
    public Object toOutput(OutputType outputType, Integer n, Integer n2, String string) {
        // Output types are compared after delegation, so a derived type is handled like the base
        // type it maps to.
        OutputType outputType2 = OutputUtil.delegate(outputType);
        if (Objects2.areEqual(outputType2, OutputTypes.STRING)) {
            return this.describeState();
        }
        if (Objects2.areEqual(outputType2, OutputTypes.SHORT_STRING)) {
            Long recorded = recordedAt;
            String untilText = null;
            String recordedText;
            if (recorded != null) {
                long l = recorded.longValue();
                SimpleDateFormat simpleDateFormat = ServerTime.ISO_FORMAT;
                recordedText = Formatter2.formatTime(l);
            } else {
                recordedText = null;
            }
            Long until = quarantinedUntil();
            if (until != null) {
                long l = until.longValue();
                SimpleDateFormat simpleDateFormat = ServerTime.ISO_FORMAT;
                untilText = Formatter2.formatTime(l);
            }
            // Produces "recorded: until - keys", "recorded - keys", "until - keys" or just the key
            // set; for example, with only recorded set and keys a and b the result is "R - [a,
            // b]".
            return (recordedText != null ? untilText == null ? recordedText.concat(" - ") : recordedText + ": " + untilText + " - "
                    : untilText != null ? untilText.concat(" - ") : "") + failureCounts.keySet();
        }
        // The JSON, CSV and bundle forms all fill a builder through addDiagnostics and return what
        // it builds.
        if (Objects2.areEqual(outputType2, OutputTypes.JSON)) {
            OutputBuilder outputBuilder = new JsonWriter(2, outputType);
            addDiagnostics(outputBuilder);
            return (String) outputBuilder.build();
        }
        if (Objects2.areEqual(outputType2, OutputTypes.CSV)) {
            OutputBuilder outputBuilder = new CsvWriter(outputType, n, 12);
            addDiagnostics(outputBuilder);
            return (String) outputBuilder.build();
        }
        if (Objects2.areEqual(outputType2, OutputTypes.BUNDLE)) {
            OutputBuilder outputBuilder = new BundleOutput(2, outputType);
            addDiagnostics(outputBuilder);
            return (PersistableBundle) outputBuilder.build();
        }
        // Any other output type goes to the generic conversion.
        return ClientSupport.convertOutput(outputType, this, n, n2, string);
    }
}
