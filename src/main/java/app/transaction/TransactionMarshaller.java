package app.transaction;

import java.util.Collection;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.logging.DisposableLogger;
import kotlin.jvm.functions.Function1;
import logging.LogFormatter;
import logging2.Leveler;

/**
 * Two merged roles. A session's marshalling pipeline holds the three parts that build request
 * bundles, decode failures and make bundles (primary, secondary, tertiary; a session passes its
 * connector for all three, with kind 11). A log context's formatter formats log messages: the
 * arguments go through the scope's formatters, then into the message pattern.
 */
public final class TransactionMarshaller {
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final int kind;
    public final DisposableLogger scope;
    public final Leveler leveler;

    public TransactionMarshaller(Object primary, Object secondary, Object tertiary, int kind) {
        this.primary = primary;
        this.secondary = secondary;
        // The default setup (SupportUtils.getOrCreateConnector) names no third part: its first,
        // the config marshaller, is a BundleFactory and makes the bundles (ClientConnection.createRequest).
        this.tertiary = tertiary != null ? tertiary : primary;
        this.kind = kind;
        this.scope = null;
        this.leveler = null;
    }

    public TransactionMarshaller(DisposableLogger scope, Leveler leveler) {
        this.primary = scope;
        this.secondary = leveler;
        this.tertiary = null;
        this.kind = 0;
        this.scope = scope;
        this.leveler = leveler;
    }

    /**
     * A String message is a pattern for the arguments; numbers, booleans and characters are kept
     * for it, other arguments become their formatted text. A pattern that does not fit the
     * arguments gets them appended instead. Any other message is formatted as a value.
     */
    public final String formatLogMessage(int level, Object message, String tag, Throwable throwable, Object... args) {
        Map formatters = (Map) scope.log.getValue();
        if (!(message instanceof String)) {
            return formatValue(formatters, level, tag, message, true);
        }
        String template = (String) message;
        if (args.length == 0) {
            return template;
        }
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            texts[i] = arg == null || arg instanceof Number || arg instanceof Boolean || arg instanceof Character
                    ? arg : formatValue(formatters, level, tag, arg, true);
        }
        try {
            return String.format(Locale.US, template, texts);
        } catch (IllegalFormatException e) {
            StringBuilder text = new StringBuilder(template);
            for (Object part : texts) {
                text.append(' ').append(part);
            }
            return text.toString();
        }
    }

    // The first formatter registered for a class of the value wins; a collection without one is
    // formatted item by item.
    private String formatValue(Map formatters, int level, String tag, Object value, boolean global) {
        if (value == null) {
            return "null";
        }
        Object formatter = null;
        if (formatters != null) {
            for (Object item : formatters.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (((Class) entry.getKey()).isInstance(value)) {
                    formatter = entry.getValue();
                    break;
                }
            }
        }
        if (formatter instanceof LogFormatter) {
            String text = ((LogFormatter) formatter).format(Locale.US, leveler, level, tag, value, global, scope.getCallDepth());
            if (text != null) {
                return text;
            }
        } else if (formatter instanceof Function1) {
            Object text = ((Function1) formatter).invoke(value);
            if (text != null) {
                return text.toString();
            }
        }
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder("[");
            boolean first = true;
            for (Object item : (Collection) value) {
                if (!first) {
                    text.append(", ");
                }
                first = false;
                text.append(formatValue(formatters, level, tag, item, false));
            }
            return text.append(']').toString();
        }
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TransactionMarshaller)) {
            return false;
        }
        TransactionMarshaller that = (TransactionMarshaller) other;
        return kind == that.kind && Objects.equals(primary, that.primary) && Objects.equals(secondary, that.secondary)
                && Objects.equals(tertiary, that.tertiary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primary, secondary, tertiary, kind);
    }

    @Override
    public String toString() {
        return scope != null ? "Formatter[" + leveler + "]" : "Marshaller[" + kind + "]";
    }
}
