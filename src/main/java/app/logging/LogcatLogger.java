/*
 * Prints each log entry to Android logcat at the entry's level. The tag combines the client's
 * formatted visibility with the entry tag, and the message is prefixed with the thread and, when
 * present, the synchronized time. When the shared sink accepts the key, it also passes the entry's
 * device time to the owning RenbezaLog's client config.
 */
package app.logging;

import client.internal.ProxyCall;

import app.dispatch2.ClientManagerImpl;
import app.dispatch2.VisibilityFormat;

import logging.LogOptions2;
import logging.LogSink;
import logging.LogWriter;

import logging2.LogDates;
import logging2.LogKey;

import text.Strings;

import android.util.Log;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public final class LogcatLogger implements LogWriter {
    /**
     * Shared with RenbezaLog, which may replace the sink after this logger is built; reading
     * element on each write picks up the replacement.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef sinkRef;
    public final RenbezaLog logFactory;
    public final ClientManagerImpl clientManager;
    public final LogCatOptions logOptions;
    public final kotlin.Lazy description;


    public LogcatLogger(LogCatOptions options, kotlin.jvm.internal.Ref.ObjectRef sinkRef, RenbezaLog logFactory, ClientManagerImpl clientManager) {
        this.sinkRef = sinkRef;
        this.logFactory = logFactory;
        this.clientManager = clientManager;
        this.logOptions = options;
        this.description = kotlin.LazyKt.lazy(new ProxyCall(19, this));
    }

    @Override public final void write(DisposableLogger logger, LogKey key, String message, Throwable throwable, Object... diagnosticContext) {
        int level = key.level;
        Object[] args = Arrays.copyOf(diagnosticContext, diagnosticContext.length);
        if (((LogSink) sinkRef.element).accepts(key)) {
            Long value = key.deviceTime;
            logFactory.config.setTimestamp(value);
        }

        String value2 = VisibilityFormat.format(clientManager.visibility.get());

        Arrays.copyOf(args, args.length);
        // For a visibility formatted as V and the tag net, the logcat tag is "V/net".
        String tag = Strings.concat(value2, "/", key.tag);
        Arrays.copyOf(diagnosticContext, diagnosticContext.length);
        String threadSync = Strings.concat("", key.thread);

        Long syncTime = key.synchronizedTime;
        if (syncTime != null) {
            long time = syncTime;
            DateFormat format = LogDates.timeFormat;
            String formatted;
            // The shared date format is not thread safe
            synchronized (format) {
                formatted = format.format(new Date(time));
            }
            threadSync = Strings.concat(threadSync, " ~", formatted);
        }
        // The line reads thread, then an optional " ~" with the time, then a backslash and a
        // space, then the text. For thread main without a synchronized time, that gives "main\
        // text".
        Log.println(level, tag, Strings.concat(threadSync, "\\ ") + message);
    }

    @Override
    public final LogOptions2 getOptions() {
        return logOptions;
    }

    @Override
    public final String toString() {
       return (String) this.description.getValue();
    }
}
