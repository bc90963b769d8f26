package app.logging;

import logging.LogFormatter;
import logging.LogSink;

import text.Strings;

import java.util.List;
import java.util.Locale;

/**
 * Renders a list as its first and last entries around "..", with up to half of limit entries taken
 * from each end.
 */
public final class ListFormatter implements LogFormatter {
    public final kotlin.jvm.internal.Lambda accessor;

    public final int limit;

    /**
     * Creates a new list formatter which extracts the list contents using the given accessor and
     * renders up to half the limit of entries from the start and up to half the limit of entries from the end
     * of the list. If the list is <code>null</code> the value is rendered as {@link Object#toString()}. If there
     * are at least three times the limit of entries the total number of entries is prepended.
     *
     * @param accessor the extractor to extract the list from the value.
     */
    public ListFormatter(kotlin.jvm.functions.Function1 accessor) {
        this.accessor = (kotlin.jvm.internal.Lambda) accessor;
        this.limit = 4;
    }

    @Override
    public final String format(Locale locale, LogSink sink, int level, String loggerName, Object value, boolean global, Integer stackTraceDepth) {
        if (global) {
            List<?> list = (List<?>) ((kotlin.jvm.functions.Function1) accessor).invoke(value);
            if (list != null) {
                int max = limit;

                StringBuilder sb = new StringBuilder();

                int size = list.size();
                // Each end takes half the smaller of size and limit. With limit 4, a list of 10
                // gives "[a,b,..,i,j]" and a list of 3 gives "[a,..,c]".
                int count = ((size > max) ? max : size) / 2;

                // The size prefix starts at three times the limit, so with limit 4 a list of 12
                // renders as "12:[a,b,..,k,l]".
                if (size >= (max * 3)) {
                    sb.append(size).append(":");
                }

                sb.append('[');

                for(int i = 0; i < count; i++) {
                    sb.append(list.get(i)).append(',');
                }

                // The ellipsis is written even when nothing is left out, so an empty list gives
                // "[..]".
                sb.append("..");

                // The same number of entries from the end of the list, in list order.
                for(--count; -1 < count; count--) {
                    sb.append(',').append(list.get(size - count - 1));
                }

                sb.append(']');
                return sb.toString();
            }
        }
        // Reached when global is false, in which case the accessor is never called, or when the
        // accessor yields null.
        return value.toString();
    }

    @Override public final String toString() {
        return Strings.concat("[", limit, "]");
    }
}
