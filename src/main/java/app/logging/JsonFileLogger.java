/*
 * Writes log entries to a file as one JSON object per line, with the writing done off the calling
 * thread. write() only enqueues a LogEntry carrying the merged mapper values and the client
 * visibility. It wakes the writer thread through the lock's notEmpty condition for entries at
 * LogCatOptions.defaultLevel, or once the queue reaches options.maxQueue. writeNextEntry() takes
 * one queued entry and serialises it through writeJsonString, writeException, writeExtras and
 * writeFailure, each of which tracks whether a comma must precede the next member. close() clears
 * flushThread so that later writes are dropped, then drains the queue on the calling thread and
 * closes the file.
 */
package app.logging;

import client.internal.ClientSupport;

import app.bundle.BundleHelper;

import app.dispatch.TaggedLambda;

import app.dispatch2.CallbackIdFormatter;
import app.dispatch2.ClientManagerImpl;
import app.dispatch2.Failures2;
import app.dispatch2.FailureCodes;
import app.dispatch2.VisibilityFormat;

import filelog.FileLogFormats;
import filelog.FileLogOptions;
import filelog.LogEntry;

import logging.LogMapper;
import logging.LogOptions2;
import logging.LogWriter;

import logging2.LogKey;

import task.LayoutUpdateTask;

import android.app.Application;

import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.Tier;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class JsonFileLogger implements LogWriter, Closeable, Flushable {
    /**
     * Guards only the notEmpty condition; the queue is a concurrent deque and is used without this
     * lock.
     */
    public final ReentrantLock lock;
    public final Condition notEmpty;
    public final FileLogOptions options;
    public final String version;
    public final File traceDir;
    public final String appName;
    public final ClientManagerImpl clientManager;
    public final kotlin.Lazy description;
    public final String filePath;
    public final Application application;
    /**
     * Filled at the tail by write() and drained one entry at a time from the head by
     * writeNextEntry().
     */
    public final ConcurrentLinkedDeque<LogEntry> queue;
    /**
     * Stays null if the file could not be opened, and close() sets it to null; while it is null,
     * write() drops every entry.
     */
    public volatile Thread flushThread;
    /**
     * Stays null when opening the file fails, and close() also sets it to null; writeNextEntry()
     * then discards entries without writing them.
     */
    public BufferedWriter writer;
    /**
     * Counts the entries written since the last flush and resets to zero when it reaches
     * options.flushEvery.
     */
    public int flushCounter;

    public JsonFileLogger(
            Application application,
            ClientManagerImpl clientManager,
            FileLogOptions config
    ) {
        this.clientManager = clientManager;
        this.application = application;
        this.queue = new ConcurrentLinkedDeque<>();
        this.version = config.version;
        this.options = config;
        this.lock = new ReentrantLock();
        this.notEmpty = lock.newCondition();
        // Without a configured directory, the files go to a "trace" folder in the app's no-backup
        // files dir. mkdir creates only that last level, and its result is not checked.
        this.traceDir = config.dir == null ? new File(application.getNoBackupFilesDir() + "/trace") :
                config.dir;
        if (!this.traceDir.exists()) {
            this.traceDir.mkdir();
        }
        this.appName = BundleHelper.tracePrefix(application, config.name);
        // The file name is the trace prefix, then the current time in fileNameFormat, then ".log".
        // When two loggers format the same time they share a name, and config.append decides
        // whether the old content is kept.
        final File file = new File(this.traceDir, BundleHelper.tracePrefix(application, config.name)
                + FileLogFormats.fileNameFormat.format(new Date(System.currentTimeMillis())) + ".log");
        String path;
        try {
            final FileOutputStream output = new FileOutputStream(file, config.append);
            this.writer = new BufferedWriter(new OutputStreamWriter(output, kotlin.text.Charsets.UTF_8));
            // The writer thread is started only after the writer exists, and it is given this
            // logger.
            this.flushThread = new Thread(new LayoutUpdateTask(13, this), "file-delegate:" + (config.name == null ? "trace" : config.name));
            this.flushThread.start();
            path = file.getAbsolutePath();
        } catch (final Throwable ignored) {
            path = "-";
        }
        this.filePath = path;
        this.description = kotlin.LazyKt.lazy(new TaggedLambda(this.options, this, 21));
    }

    public static void writeJsonString(JsonFileLogger logger, BufferedWriter writer, String value) throws IOException {
        writer.write("\"");
        int last = 0;
        int length = value.length();
        for(int i = 0; i < length; ++i) {
            final char ch = value.charAt(i);
            String replacement;
            // A null table entry means the ASCII character needs no escape and stays part of the
            // current run.
            if (ch < '\u0080') {
                // ASCII characters are escaped as given by the lookup table
                replacement = FileLogFormats.escapes[ch];
                if (replacement == null) {
                    continue;
                }
            } else if (ch == 8232) {
                replacement = "\\u2028";
            } else {
                if (ch != 8233) {
                    continue;
                }
                replacement = "\\u2029";
            }
            // The pending unchanged run is written before the replacement so the output keeps the
            // input order.
            if (last < i) {
                writer.write(value, last, i - last);
            }
            writer.write(replacement);
            last = i + 1;
        }
        // Writes the tail after the last replaced character, or the whole value if nothing was
        // replaced.
        if (last < length) {
            writer.write(value, last, length - last);
        }
        writer.write("\"");
    }

    /**
     * Appends each non-null value as a "key":value member of the values object that the caller has
     * already opened. It then adds a "failure" member when t has a FailureException among its
     * causes. atLeastOneWritten tells whether the first member needs a leading comma.
     */
    public final void writeExtras(BufferedWriter writer, boolean atLeastOneWritten, Throwable t, LinkedHashMap<String, Object> values) throws IOException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value != null) {
                writer.write(atLeastOneWritten ? ",\"" : "\"");
                writer.write(key);
                writer.write("\":");
                // Numbers, Booleans and strings shaped like a JSON object are written raw: 3 gives
                // "n":3, and "{\"a\":1}" is embedded as an object. Any other value is written as
                // its quoted toString.
                if (!(value instanceof Number) && !(value instanceof Boolean) && !this.isJsonObject(value)) {
                    String toStringVal = value.toString();
                    writeJsonString(this, writer, toStringVal);
                } else {
                    String stringVal = value.toString();
                    writer.write(stringVal);
                }
            } else if (!atLeastOneWritten) {
                continue;
            }
            atLeastOneWritten = true;
        }
        if (t != null) {
            // Only the FailureException that findCause returns is used. A throwable with none, or
            // one whose failure is null, adds no failure member.
            FailureException throwable = (FailureException) ClientSupport.findCause(FailureException.class, t);
            Failure failure;
            if (throwable != null) {
                failure = throwable.getFailure();
            } else {
                failure = null;
            }

            if (failure != null) {
                this.writeFailure(writer, failure, atLeastOneWritten);
            }
        }

    }

    /**
     * Checks only the outer characters of a CharSequence and does not parse it. "{}" and "{x}"
     * count, but "{" alone does not, because its single character cannot also be the closing
     * brace. A value that is not a CharSequence never counts.
     */
    public final boolean isJsonObject(Object value) {
        CharSequence sequence;
        if (value instanceof CharSequence) {
            sequence = (CharSequence) value;
        } else {
            sequence = null;
        }
        if (sequence != null && sequence.length() > 0) {
            if (sequence.charAt(0) == '{' && sequence.charAt(sequence.length() - 1) == '}') {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes at most one queued entry and returns true only when the queue was empty. Callers
     * therefore loop until it returns true to drain the queue, as close() does.
     */
    public final boolean writeNextEntry() {
        FileLogOptions options = this.options;
        final LogEntry poll = queue.pollFirst();
        if (poll != null) {
            try {
                BufferedWriter writer = this.writer;
                if (writer != null) {
                    LogOptions2 opts = options.logOptions;
                    LogKey key = poll.key;
                    // Fields are written in a fixed order: sequence, optional version, deviceTime,
                    // localTime, deviceTimeZone, optional synchronizedTime, root, then tag and
                    // thread for strict options only, level, message and values.
                    writer.write("{\"sequence\":");
                    writer.write(String.valueOf(key.sequence.intValue()));

                    String version = this.version;
                    if (version != null) {
                        writer.write(",\"version\":");
                        writeJsonString(this, writer, version);
                    }

                    writer.write(",\"deviceTime\":\"");
                    long deviceTime = key.deviceTime;
                    // The device time appears twice: once in timestampFormat, and once as
                    // Date.toString() in the default zone, whose id follows in deviceTimeZone.
                    writer.write(FileLogFormats.timestampFormat.format(new Date(deviceTime)));
                    writer.write("\",\"localTime\":\"");
                    writer.write((new Date(key.deviceTime)).toString());
                    writer.write("\",\"deviceTimeZone\":");
                    TimeZone timeZone = TimeZone.getDefault();
                    writeJsonString(this, writer, timeZone.getID());
                    // This comma belongs before whichever field comes next, synchronizedTime or
                    // root, so each optional block ends with its own comma instead of starting
                    // with one.
                    writer.write(",");
                    Number synchronizedTime = key.synchronizedTime;
                    if (synchronizedTime != null) {
                        long syncTime = synchronizedTime.longValue();
                        writer.write("\"synchronizedTime\":\"");
                        writer.write(FileLogFormats.timestampFormat.format(new Date(syncTime)));
                        writer.write("\",");
                    }

                    writer.write("\"root\":\"");
                    writer.write(key.root);
                    writer.write("\",");
                    if (opts.isStrict()) {
                        writer.write("\"tag\":\"");
                        writer.write(key.tag);
                        writer.write("\",\"thread\":\"");
                        writer.write(key.thread);
                        writer.write("\",");
                    }

                    writer.write("\"level\":\"");
                    // The numeric level is written as its name from the options' name table.
                    writer.write(String.valueOf(opts.getNameTable().levelName(key.level)));
                    writer.write("\"");
                    String stringMessage = poll.message;
                    Throwable throwable = poll.throwable;
                    // A message shaped like a JSON object is placed raw in values.message and
                    // leaves the top-level message as an empty string. Any other message is
                    // written as a quoted string at the top level.
                    boolean jsonMessage = isJsonObject(stringMessage);

                    // A JSON object message is written as is into the values
                    writer.write(",\"message\":");
                    if (jsonMessage) {
                        writer.write("\"\"");
                    } else {
                        writeJsonString(this, writer, stringMessage);
                    }
                    writer.write(",\"values\":{");
                    if (jsonMessage) {
                        writer.write("\"message\":");
                        writer.write(stringMessage);
                    }

                    if (throwable != null) {
                        // Once the exception member is written, the flag is set so that the extras
                        // that follow in the same values object start with a comma.
                        writeException(writer, throwable, jsonMessage, "exception");
                        jsonMessage = true;
                    }
                    writeExtras(writer, jsonMessage, throwable, poll.values);
                    writer.write("}}\n");
                    // Flushes every options.flushEvery entries; with flushEvery of 3, entries 3, 6
                    // and 9 each end with a flush. A failed flush is ignored but still resets the
                    // counter.
                    flushCounter++;
                    if (flushCounter >= options.flushEvery) {
                        try {
                            writer.flush();
                        } catch (final Throwable ignored) {
                        }
                        flushCounter = 0;
                    }
                }
            } catch (Throwable ignored) {
            }
            // Runs even when writing failed, releasing the reference that write() added to the
            // key.
            poll.key.release();
            // false means an entry was taken, whether or not it could be written.
            return false;
        }
        return true;
    }

    /**
     * Wakes one waiter on notEmpty, and only while the writer thread exists and is alive. The lock
     * is held because signalling a Condition requires it.
     */
    public final void signalWriter() {
        Thread thread = flushThread;
        if (thread != null && thread.isAlive()) {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                this.notEmpty.signal();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override public final void close() {
        // Clearing the thread first makes write() drop new entries while the rest of the queue is
        // written here on the caller's thread.
        flushThread = null;
        while (!writeNextEntry()) {
        }
        try {
            final BufferedWriter writer = this.writer;
            if (writer != null) {
                writer.close();
            }
        } catch (final Throwable ignored) {

        }
        // After close the writer is null, so any entry that still reaches writeNextEntry is
        // released without being written.
        this.writer = null;
    }

    /**
     * Only wakes the writer thread; it neither waits for the queue nor flushes the file itself.
     */
    @Override public final void flush() {
        this.signalWriter();
    }

    /**
     * Queues the entry for the writer thread rather than writing it, and queues nothing when the
     * thread is missing or no longer alive.
     */
    @Override public final void write(
            DisposableLogger logger,
            LogKey key,
            String message,
            Throwable throwable,
            Object... diagnosticContext
    ) {
        Thread flushThread = this.flushThread;
        if (flushThread != null) {
            boolean flushThreadIsAlive = flushThread.isAlive();
            if (flushThreadIsAlive) {

                // Merge the values of all log mappers
                LinkedHashMap<String, Object> mergedMap = null;
                // Only LogMapper arguments contribute values, and a mapper that throws or returns
                // null or an empty map is skipped. For a duplicate key the later mapper wins,
                // because putAll overwrites.
                for (Object arg : diagnosticContext) {
                    if (arg instanceof LogMapper) {
                        Map<String, Object> mapOf;
                        try {
                            mapOf = ((LogMapper) arg).mapOf(logger, key);
                        } catch (Throwable ignored) {
                            mapOf = null;
                        }
                        if (mapOf != null) {
                            if (mapOf.isEmpty()) {
                                continue;
                            }

                            if(mergedMap == null) {
                                mergedMap = new LinkedHashMap<>(4);
                            }

                            mergedMap.putAll(mapOf);
                        }
                    }
                }

                // Add the visibility of the client to each entry
                String value1 = VisibilityFormat.format(clientManager.visibility.get());
                // "visibility" is added to every queued entry and replaces any value a mapper gave
                // under that key. When no mapper contributed anything, a one-entry map is built
                // just for it.
                if (mergedMap == null) {
                    kotlin.Pair[] pairs = {new kotlin.Pair("visibility", value1)};
                    mergedMap = new LinkedHashMap<>(kotlin.collections.MapsKt.mapCapacity(1));
                    kotlin.collections.MapsKt.putAll(mergedMap, pairs);
                } else {
                    mergedMap.put("visibility", value1);
                }

                // Adds one reference for the queued entry under the key's own monitor;
                // writeNextEntry() releases it after taking the entry.
                synchronized (key) {
                    key.references++;
                }
                queue.offerLast(new LogEntry(logger, key, message, throwable, diagnosticContext, mergedMap));

                // The writer is woken at once for entries at LogCatOptions.defaultLevel, which is
                // 6, or when the queue holds at least options.maxQueue entries. Other entries do
                // not signal the thread themselves.
                if (key.level == LogCatOptions.defaultLevel || queue.size() >= options.maxQueue) {
                    signalWriter();
                }
            }
        }
    }

    @Override
    public final LogOptions2 getOptions() {
        return options;
    }

    /**
     * Writes the failure as a "failure" object member, preceded by a comma when
     * atLeastOneValPrinted is set, and nests its cause's failure inside it recursively.
     */
    public final void writeFailure(BufferedWriter writer, Failure failure, boolean atLeastOneValPrinted) throws IOException {
        if (atLeastOneValPrinted) {
            writer.write(",");
        }

        writer.write("\"failure\":{");

        int code = failure.getCode();
        writer.write("\"");
        writer.write("code");
        writer.write("\":");
        writer.write(String.valueOf(code));
        Integer detailCode = failure.getDetailedCode();
        if (detailCode != null) {
            writer.write(",\"");
            writer.write("detailedCode");
            writer.write("\":");
            writer.write(detailCode.toString());
        }
        // Names for the code and detailed code are added only for local failures, and only when
        // the name differs from the plain number. For code 7, a name of "7" adds nothing, while
        // any other name adds codeName.
        if (Failures2.isLocal(failure)) {
            final String codeName = FailureCodes.failureSet.format(failure.getCode(), false);

            if (codeName != null) {
                if (!codeName.equals(String.valueOf(failure.getCode()))) {
                    writer.write(",\"");
                    writer.write("codeName");
                    writer.write("\":");
                    boolean isJsonObject = isJsonObject(codeName);
                    String codeName2 = codeName.toString();
                    if (isJsonObject) {
                        writer.write(codeName2);
                    } else {
                        writeJsonString(this, writer, codeName2);
                    }
                }
            }

            String name = FailureCodes.formatCode(failure.getCode(), failure.getDetailedCode(), false);

            if (name != null) {
                Integer detailCode2 = failure.getDetailedCode();
                // With no detailed code, the name is compared with null, so any non-null name is
                // written.
                if (!name.equals(detailCode2 != null ? detailCode2.toString() : null)) {
                    writer.write(",\"");
                    writer.write("detailedCodeName");
                    writer.write("\":");
                    boolean isJsonObject = isJsonObject(name);
                    String name2 = name.toString();
                    if (isJsonObject) {
                        writer.write(name2);
                    } else {
                        writeJsonString(this, writer, name2);
                    }
                }
            }
        }

        String message = failure.getMessage();
        if (message !=null) {
            writer.write(",\"");
            writer.write("message");
            writer.write("\":");
            boolean isJsonObject = isJsonObject(message);
            String message2 = message.toString();
            if (isJsonObject) {
                writer.write(message2);
            } else {
                writeJsonString(this, writer, message2);
            }
        }

        String requestId = failure.getRequestId();
        if (requestId != null) {
            writer.write(",\"");
            writer.write("requestId");
            writer.write("\":");
            boolean isJsonObject = isJsonObject(requestId);
            String requestId2 = requestId.toString();
            if (isJsonObject) {
                writer.write(requestId2);
            } else {
                writeJsonString(this, writer, requestId2);
            }
        }

        Long requestCode = failure.getRequestCode();
        if (requestCode != null) {
            long code2 = requestCode;
            writer.write(",\"");
            writer.write("requestCode");
            writer.write("\":");
            writer.write(String.valueOf(code2));
        }

        Tier origin = failure.getOrigin();
        if (origin != null) {
            writer.write(",\"");
            writer.write("origin");
            writer.write("\":");
            boolean isJsonObject = isJsonObject(origin);
            String origin2 = origin.toString();
            if (isJsonObject) {
                writer.write(origin2);
            } else {
                writeJsonString(this, writer, origin2);
            }
        }

        String version = failure.getVersion();
        if (version !=null) {
            writer.write(",\"");
            writer.write("version");
            writer.write("\":");
            boolean isJsonObject = isJsonObject(version);
            String version2 = version.toString();
            if (isJsonObject) {
                writer.write(version2);
            } else {
                writeJsonString(this, writer, version2);
            }
        }

        // fullVersion is written only when it differs from version, so an equal pair appears once.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(failure.getFullVersion(), failure.getVersion())) {
            String fullVersion = failure.getFullVersion();
            if (fullVersion !=null) {
                writer.write(",\"");
                writer.write("fullVersion");
                writer.write("\":");
                boolean isJsonObject = isJsonObject(fullVersion);
                String fullversion2 = fullVersion.toString();
                if (isJsonObject) {
                    writer.write(fullversion2);
                } else {
                    writeJsonString(this, writer, fullversion2);
                }
            }
        }

        Object value = failure.get(Object.class);
        if (value != null) {
            writer.write(",\"");
            writer.write("value");
            writer.write("\":");
            // Follows the same raw-or-quoted rule as writeExtras.
            if (!(value instanceof Number) && !(value instanceof Boolean) && !isJsonObject(value)) {
                writeJsonString(this, writer, value.toString());
            } else {
                writer.write(value.toString());
            }
        }

        Throwable errorValue = failure.getError();
        if (errorValue != null) {
            writer.write(",\"");
            writer.write("error");
            writer.write("\":");
            boolean isJsonObject = isJsonObject(errorValue);
            String value2 = errorValue.toString();
            if (isJsonObject) {
                writer.write(value2);
            } else {
                writeJsonString(this, writer, value2);
            }
        }

        // callbackIdName is written only when it differs from the plain callback id number, as
        // with the code names.
        if (failure.getCallbackId() != null) {
            Integer callbackId = failure.getCallbackId();
            if (callbackId != null) {
                int callbackIdInt = callbackId;
                writer.write(",\"");
                writer.write("callbackId");
                writer.write("\":");
                writer.write(String.valueOf(callbackIdInt));
            }

            String callbackName = CallbackIdFormatter.formatCallbackId(failure.getCallbackId());
            if (callbackName != null) {
                Integer callbackId2 = failure.getCallbackId();
                if (!callbackName.equals(callbackId2 != null ? callbackId2.toString() : null)) {
                    writer.write(",\"");
                    writer.write("callbackIdName");
                    writer.write("\":");
                    boolean cbnIsJsonObject = isJsonObject(callbackName);
                    String callbackNameString = callbackName.toString();
                    if (cbnIsJsonObject) {
                        writer.write(callbackNameString);
                    } else {
                        writeJsonString(this, writer, callbackNameString);
                    }
                }
            }
        }

        // A nested failure is written inside this one
        Throwable error = failure.getError();
        FailureException failureException = null;
        if (error instanceof FailureException) {
            failureException = (FailureException) error;
        }

        Failure error2 = failureException != null ? failureException.getFailure() : null;
        // The nested failure always gets a leading comma because code is already in this object.
        // The chain ends at the first error that is not a FailureException.
        if (error2 != null) {
            writeFailure(writer, error2, true);
        }

        writer.write("}");
    }

    /**
     * Writes a member under key holding the class name, the optional message, the stack frames as
     * an array of strings, and the cause nested recursively under "cause". atLeastOneValPrinted
     * decides the leading comma.
     */
    public final void writeException(final BufferedWriter writer, final Throwable value, final boolean atLeastOneValPrinted, final String key) throws IOException {
        if (atLeastOneValPrinted) {
            writer.write(",");
        }
        writer.write("\"");
        writer.write(key);
        writer.write("\":{\"type\":\"");
        writer.write(value.getClass().getName());
        writer.write("\"");
        String message = value.getMessage();
        if (message != null) {
            writer.write(",\"message\":");
            JsonFileLogger.writeJsonString(this, writer, message);
        }
        writer.write(",\"trace\":[");
        int index = 0;
        for(final StackTraceElement trace: value.getStackTrace()) {
            // Puts a comma before every frame except the first.
            if (index++ > 0) {
                writer.write(",");
            }
            writer.write("\"");
            writer.write(trace.toString());
            writer.write("\"");
        }
        writer.write("]");
        final Throwable cause = value.getCause();
        if (cause != null) {
            this.writeException(writer, cause, true, "cause");
        }
        writer.write("}");
    }

    @Override public final String toString() {
        return (String) this.description.getValue();
    }
}
