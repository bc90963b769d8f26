/*
 * Tracks when events for one TierKey happened and derives rate figures from those times.
 * Timestamps are kept newest-first; addTimestamp trims a list by size and age. snapshot walks the
 * tracker's own list under its lock to report the last time, the mean gap and the count within a
 * window of minutes. Equality and hash follow the owner key only, and the outputs are never cached
 * because immutable reports false.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import client.internal.ClientSupport;
import format.Formatter2;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;
import factory.ClientFactory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public final class RateTracker implements ResultMapper {

    public final TierKey owner;
    public final Object lock;
    public final LinkedList<Long> timestamps;
    public final long window;
    public final LinkedHashMap<TierKey, LinkedList<Long>> buckets;
    public volatile long lastTime;
    public volatile int pendingCount;

    public RateTracker(long window, TierKey owner) {
        this.window = window;
        this.owner = owner;
        this.lock = new Object();
        this.lastTime = window;
        this.timestamps = new LinkedList<>();
        this.buckets = new LinkedHashMap<>(4);
    }

    // Drops entries beyond the capacity and those older than four hours
    public static void addTimestamp(long time, LinkedList<Long> stamps, int capacity) {
        // New stamps go at the head, so the tail holds the oldest and trimming removes from the
        // tail.
        stamps.addFirst(time);
        long expiry = 1000L * 60L * 60L * 4L;
        long max = System.currentTimeMillis();
        long min = max - expiry;
        for (;;) {
            // The loop stops only when the size is below capacity and the oldest stamp is at most
            // four hours old, so at most capacity - 1 stamps remain. With capacity 3 and three
            // stamps after adding, the oldest is dropped; a capacity of 1 empties the list.
            if (stamps.size() < capacity) {
                Long last = stamps.peekLast();
                // An empty list counts as fresh, which ends the loop.
                if ((last == null ? max : last) >= min) {
                    return;
                }
            }
            stamps.removeLast();
        }
    }

    public final Triple snapshot(long minutes) {
        TimeUnit unit = TimeUnit.MINUTES;
        long time = System.currentTimeMillis();
        long offset = time - TimeUnit.MILLISECONDS.convert(minutes, unit);
        long lastTime = this.lastTime;
        long time1 = time;
        int count = 0;
        long sum = 0L;
        synchronized (lock) {
            for (Long timestamp : timestamps) {
                // Each step adds the gap from the previous point, starting from now; with now at
                // 10000 and stamps 9000 and 7000, the gaps are 1000 and 2000, giving a mean of
                // 1500 over count 2.
                sum += time1 - timestamp;
                time1 = timestamp;
                count++;
                // The first stamp older than the cutoff is still counted before the walk stops.
                if (timestamp < offset) break;
            }
        }
        // lastTime is reported as null when it falls before the cutoff, and an empty list gives
        // Long.MAX_VALUE as the mean gap.
        return new Triple<>(lastTime < offset ? null : lastTime, count == 0 ? Long.MAX_VALUE : sum / count, count);
    }

    // StatsSource implementation

    @Override
    public final OutputBuilder mapResult(OutputBuilder builder, Integer result) {
        ClientFactory.writeCode(builder, this);
        return builder;
    }

    @Override
    public final boolean immutable() {
        return false;
    }

    // Object implementation

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof RateTracker && (obj == this || Intrinsics.areEqual(owner, ((RateTracker) obj).owner));
    }

    @Override
    public final int hashCode() {
        return owner.hashCode();
    }

    @Override
    public final String toString() {
        return ClientFactory.describeCode(this);
    }

    @Override
    public final Object toOutput(OutputType output, Integer argIndex, Integer argCount, String format) {
        OutputType type = OutputUtil.delegate(output);
        if (Intrinsics.areEqual(type, OutputTypes.STRING)) {
            Object[] args = { owner, window, lastTime, timestamps.size(), pendingCount, timestamps, buckets };
            return Formatter2.describe(this, args, false);
        }
        if (Intrinsics.areEqual(type, OutputTypes.SHORT_STRING)) {
            String string = ClientFactory.describeCode(this);
            return string;
        }
        if (Intrinsics.areEqual(type, OutputTypes.JSON)) {
            OutputBuilder builder = new JsonWriter(2, output);
            ClientFactory.writeCode(builder, this);
            String json = (String) builder.build();
            return json;
        }
        if (Intrinsics.areEqual(type, OutputTypes.CSV)) {
            OutputBuilder builder = new CsvWriter(output, argIndex, 12);
            ClientFactory.writeCode(builder, this);
            String csv = (String) builder.build();
            return csv;
        }
        if (Intrinsics.areEqual(type, OutputTypes.BUNDLE)) {
            OutputBuilder builder = new BundleOutput(2, output);
            ClientFactory.writeCode(builder, this);
            PersistableBundle bundle = (PersistableBundle) builder.build();
            return bundle;
        }
        return ClientSupport.convertOutput(output, this, argIndex, argCount, format);
    }
}
