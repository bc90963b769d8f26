package app.logging;

import app.dispatch2.ReadOnlyOutputList;

import format.Formatter2;

import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;

import java.util.Collection;
import java.util.Locale;

import logging.LogFormatter;
import logging.LogSink;

/**
 * Formats Output values through their view for one output type. Any other value uses toString.
 */
public final class OutputFormatter implements LogFormatter {
    public OutputFormatter(final OutputType outputType) {
        this.outputType = outputType;
    }
    public final OutputType outputType;

    @Override
    public final String format(final Locale locale, final LogSink target, final int level, final String loggerName, Object raw, final boolean full, final Integer indent) {
        if (raw instanceof Output) {
            Object output = ((Output)raw).toOutput(outputType, indent, level, loggerName);
            // Keeps the raw value when toOutput gives null.
            raw = output != null ? output : raw;
        }
        return raw.toString();
    }

    @Override
    public final kotlin.Triple filterFor(final Collection effects) {
        // Read-only output lists get no filter. CSV gets a newline-based one, other types
        // Formatter2's default.
        if (effects instanceof ReadOnlyOutputList) {
            return null;
        } else {
            return kotlin.jvm.internal.Intrinsics.areEqual(OutputUtil.delegate(outputType), OutputTypes.CSV)
                ? new kotlin.Triple("", "\n", "")
                : Formatter2.defaultSeparator;
        }
    }

    @Override
    public final String toString() {
        return outputType.toString();
    }
}
