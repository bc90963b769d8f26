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
import logging.LogTarget;

/**
 * Formats Output values through their view for one output type. Any other value uses toString.
 */
public final class OutputFormatter implements LogFormatter {
    public OutputFormatter(final OutputType outputType) {
        this.outputType = outputType;
    }
    public final OutputType outputType;

    @Override
    public final String format(final Locale locale, final LogTarget target, final int level, final String loggerName, Object raw, final boolean full, final Integer indent) {
        if (raw instanceof Output) {
            Object output = ((Output)raw).toOutput(outputType, indent, level, loggerName);
            // Keeps the raw value when toOutput gives null.
            raw = output != null ? output : raw;
        }
        return raw.toString();
    }

    @Override
    public final V0.l_2 filterFor(final Collection effects) {
        // Read-only output lists get no filter. CSV gets a newline-based one, other types
        // Formatter2's default.
        if (effects instanceof ReadOnlyOutputList) {
            return null;
        } else {
            return g1.g.a(OutputUtil.delegate(outputType), OutputTypes.CSV)
                ? new V0.l_2("", "\n", "")
                : Formatter2.defaultSeparator;
        }
    }

    @Override
    public final String toString() {
        return outputType.toString();
    }
}
