/*
 * Collects timing statistics for one named callback. Each record updates count, sum, min, max and
 * average under the tracker's monitor, and adds the calling thread's id to a set. It counts a
 * warning when the call ran past the limit, threw, or ran on an unexpected thread. Records
 * themselves are kept only when a request was given. The totals are read back through the
 * CallbackStats getters, a log map, ResultMapper and several output formats. Setting immutable
 * freezes the tracker: record then ignores input, and the log map and JSON output are cached.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import app.ipc.RequestInfo;
import app.logging.DisposableLogger;
import app.logging.TaggedLogger;
import client.internal.ClientSupport;
import client.internal.Named;
import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.meta.CallbackIds;
import io.renbeza.client.meta.CallbackStats;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import logging.ExtendedLogger;
import logging.LogMapper;
import logging2.LogKey;
import logging2.LogMessage;
import factory.ClientFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

public final class CallbackTracker implements CallbackStats, ResultMapper, Named, LogMapper {

    public final String name;
    public final long limit;
    public final String requestId;
    /**
     * Null when no request was given, so get and iterator then yield empty results and no records
     * are stored.
     */
    public final ConcurrentLinkedDeque<CallbackRecord> entries;
    public final ConcurrentSkipListSet<Long> threads;
    /**
     * Same set as threads, exposed for reading through getThreads and the outputs.
     */
    public final ConcurrentSkipListSet<Long> threadView;

    public final RequestInfo request;
    public final TaggedLogger logger;

    public int count;
    public int warn;
    public long min;
    public long max;
    public long sum;
    public double avg;

    public CallbackTracker(String name, long limit, RequestInfo request, TaggedLogger logger) {
        this.name = name;
        this.limit = limit;
        this.request = request;
        this.logger = logger;
        this.entries = request == null ? null : new ConcurrentLinkedDeque<>();
        this.threads = new ConcurrentSkipListSet<>();
        this.threadView = threads;
        this.requestId = request != null ? request.id : "N/A";
        // -1 marks no data yet; the first record overwrites min, max and sum, and avg is
        // recomputed on each record.
        this.min = -1;
        this.max = -1;
        this.sum = -1;
        this.avg = -1;
    }

    // LogMapper overrides

    @Override
    public final Map mapOf(DisposableLogger log, LogKey key) {
        // Once immutable, the first map built is cached and returned on every later call, since
        // record no longer updates the values.
        Object cachedMap = this.cachedMap;
        boolean immutable = this.immutable;
        if (cachedMap != null && immutable) return (Map) cachedMap;
        Map map = kotlin.collections.MapsKt.mapOf(new Pair[]{
                new Pair<>("callback-" + name + "-count", count),
                new Pair<>("callback-" + name + "-min", min),
                new Pair<>("callback-" + name + "-avg", avg),
                new Pair<>("callback-" + name + "-max", max),
                new Pair<>("callback-" + name + "-sum", sum),
                new Pair<>("callback-" + name + "-limit", limit),
                new Pair<>("callback-" + name + "-warn", warn),
                new Pair<>("callback-" + name + "-threads", threadView),
                new Pair<>("callback-" + name + "-request-id", requestId)});
        if (immutable) this.cachedMap = map;
        return map;
    }

    @Override
    public final OutputBuilder mapResult(OutputBuilder builder, Integer result) {
        ClientFactory.writeStats(builder, this);
        return builder;
    }

    public boolean immutable;
    public Object cachedMap;

    @Override
    public final boolean immutable() {
        return immutable;
    }

    // Named overrides

    @Override
    public final String getName() {
        return name;
    }

    public final void record(CallbackRecord record) {
        // Returns at once when immutable, so a frozen tracker keeps its totals.
        if (immutable) return;
        ConcurrentLinkedDeque<CallbackRecord> entries = this.entries;
        if (entries != null) entries.add(record);
        ThreadSnapshot threadSnapshot = record.thread;
        Long thread = threadSnapshot.id;
        threads.add(thread);
        long time = record.time;
        synchronized (this) {
            // Example: times 10 then 30 give count 2, sum 40, min 10, max 30 and avg 20.0; count
            // == 1 lets the first time replace the -1 starting values.
            int count =  this.count = this.count + 1;
            long sum = this.sum = count == 1 ? time : this.sum + time;
            long min = this.min = count == 1 || this.min > time ? time : this.min;
            long max = this.max = count == 1 || this.max < time ? time : this.max;
            double avg = this.avg = (double) sum / count;
        }
        // Over-limit records are flagged on the record itself, in addition to the warn count
        // below.
        if (time > limit) record.suppressWarn = true;
        // A thrown error or an unexpected thread also counts as a warning, even within the limit.
        if (time > limit || record.throwable != null || threadSnapshot.unexpected) {
            synchronized (this) {
                warn++;
            }
            TaggedLogger logger = this.logger;
            if (logger != null) {
                ExtendedLogger delegate = logger.logger;
                if (delegate.isEnabled(5)) {
                    // The log line reports the callback name, the elapsed time, the thread name,
                    // the record and this tracker's STRING form.
                    LogMessage message = delegate.warnWith("POS callback %s took %dms on '%s': %s -> %s", name, time, threadSnapshot.name, record, this);
                    if (message != null) {
                        logger.withSpan(delegate.getTagName(), 5, message);
                        return;
                    }
                    if (message != null) logger.logAt(5, message, delegate.getTagName());
                }
            }
        }
    }

    /**
     * Delegates to record, so both entry points follow the same frozen-tracker and warning rules.
     */
    public final void add(CallbackRecord record) {
        record(record);
    }

    // CallbackStats

    @Override
    public final String getRequestId() {
        return requestId;
    }

    @Override
    public final long getLimit() {
        return this.limit;
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final int getWarn() {
        return this.warn;
    }

    @Override
    public final long getMin() {
        return this.min;
    }

    @Override
    public final long getMax() {
        return this.max;
    }

    @Override
    public final long getSum() {
        return this.sum;
    }

    @Override
    public final double getAvg() {
        return this.avg;
    }

    @Override
    public final Set getThreads() {
        return this.threadView;
    }

    @Override
    public final List get(int callbackId) {
        // Unknown ids raise a failure rather than returning an empty list; a known id with no
        // stored records, or a tracker without a request, gives an empty list.
        if (!CallbackIds.contains(callbackId)) throw ClientSupport.raise(new FailureImpl(null, null, null, 320, 1160, 0, null, "no such callback: " + callbackId, null, 3535));
        ConcurrentLinkedDeque<CallbackRecord> entries = this.entries;
        if (entries != null) return entries.stream().filter(record -> record.id == callbackId).collect(Collectors.toList());
        return EmptyList.INSTANCE;
    }

    @Override
    public final Iterator iterator() {
        ConcurrentLinkedDeque<CallbackRecord> entries = this.entries;
        if (entries != null) {
            Iterator<CallbackRecord> iterator = entries.iterator();
            if (iterator != null) return iterator;
        }
        return Collections.emptyIterator();
    }

    @Override
    public final Object toOutput(OutputType output, Integer argIndex, Integer argCount, String format) {
        OutputType type = OutputUtil.delegate(output);
        // The STRING form is built once by the lazy value and then reused, even while the tracker
        // still changes.
        if (Intrinsics.areEqual(type, OutputTypes.STRING)) {
            String string = (String) ((Lazy) this.stringOutput).getValue();
            return string;
        }
        if (Intrinsics.areEqual(type, OutputTypes.SHORT_STRING)) {
            RequestInfo request = this.request;
            String requestPrefix = request == null ? "" : request + ":";
            String name = this.immutable ? this.name : this.name + "*";
            // Example: with no request, the mutable name pay, one warning, count 2, min 10, avg
            // 20.0, max 30 and sum 40, this gives pay*=1/2:10<=20.0<=30<=40; the asterisk marks a
            // tracker that is not yet immutable.
            return requestPrefix + name + "=" + warn + "/" + count + ":" + min + "<=" + avg + "<=" + max + "<=" + sum;
        }
        if (Intrinsics.areEqual(type, OutputTypes.JSON)) {
            // The cached JSON is used only for a frozen tracker and an output type that is not
            // localised; otherwise a fresh JsonWriter is filled.
            if (immutable && !(output instanceof LocalisedOutputType)) return (String) ((Lazy) this.jsonOutput).getValue();
            OutputBuilder writer = new JsonWriter(2, output);
            ClientFactory.writeStats(writer, this);
            return (String) writer.build();
        }
        if (Intrinsics.areEqual(type, OutputTypes.CSV)) {
            OutputBuilder writer = new CsvWriter(output, argIndex, 12);
            ClientFactory.writeStats(writer, this);
            return (String) writer.build();
        }
        if (Intrinsics.areEqual(type, OutputTypes.BUNDLE)) {
            OutputBuilder writer = new BundleOutput(2, output);
            ClientFactory.writeStats(writer, this);
            return (PersistableBundle) writer.build();
        }
        // Other output types go to the shared converter.
        return ClientSupport.convertOutput(output, this, argIndex, argCount, format);
    }

    /**
     * PUBLICATION mode lets concurrent first calls each compute the value, but only one result is
     * kept.
     */
    public final Object stringOutput = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new StatsSupplier(this, 3));
    public final Object jsonOutput = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new StatsSupplier(this, 2));

    @Override
    public final String toString() {
        return String.valueOf((Object) this.toOutput(OutputTypes.STRING));
    }
}
