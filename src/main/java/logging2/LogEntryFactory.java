/*
 * Builds the tag strings for a logger and hands out LogKey records stamped with a sequence number,
 * clock values, level, tags and the calling thread's name. A record comes from a static pool
 * shared by every factory when a pooled one is free, and is allocated otherwise. The caller holds
 * the reference and must release it, as Logger2 does in a finally block.
 */
package logging2;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import app.transaction.SupportUtils;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;
import text.BinaryFormat;

public final class LogEntryFactory {
    public final String fullTag;
    public final boolean useFullTag;
    public final Function0 clock;
    public final String tag;
    public final String shortTag;
    public static final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * Static, so any constructor given a non-null bufferSize changes it for every factory.
     */
    public static int maxBufferSize = 100;
    public static final ConcurrentLinkedQueue recordPool = new ConcurrentLinkedQueue();

    public LogEntryFactory(String tag, boolean useFullTag, Function0 clock, String tagAppend, String longTagAppend, Integer bufferSize) {
        this.tag = tag;
        this.useFullTag = useFullTag;
        this.clock = clock;
        this.fullTag = SupportUtils.mergeText(tag, tagAppend, longTagAppend);
        // shortTag is the first piece of fullTag when it is split on tag with a limit of two
        // pieces.
        this.shortTag = (String) BinaryFormat.split(this.fullTag, new String[]{tag}, 2).get(0);
        if (bufferSize != null) {
            maxBufferSize = bufferSize;
        }
	}

	@Override
	public final String toString() {
		return this.fullTag;
	}

    public final LogKey obtainRecord(int level, String longTagAppend) {
        Pair clockValue = (Pair) this.clock.invoke();
        Long timestamp = (Long) clockValue.getFirst();
        long nanos = ((Number) clockValue.getSecond()).longValue();
        LogKey pooled = (LogKey) recordPool.poll();

        LogKey thisRecord;
        obtain:
        {
            // A pooled record is reused only if, under its own lock, nothing still references it;
            // claiming it sets the count to 1. Otherwise a fresh record is built.
            if (pooled != null) {
                synchronized (pooled) {
                    thisRecord = pooled;
                    if (pooled.references == 0) {
                        pooled.references = 1;
                        break obtain;
                    }
                }

                thisRecord = null;
            }

            thisRecord = new LogKey();
            thisRecord.references = 1;
        }

        // The counter is shared by all factories, so sequence numbers are unique and increasing
        // across all of them.
        int id = idCounter.incrementAndGet();
        String shortTag = this.shortTag;
        // With useFullTag, the record's tag merges tag, fullTag and the per-call suffix; otherwise
        // it is shortTag, which is also always stored as root.
        String tagName = this.useFullTag ? SupportUtils.mergeText(this.tag, this.fullTag, longTagAppend) : shortTag;
        String threadName = Thread.currentThread().getName();
        thisRecord.sequence = id;
        thisRecord.synchronizedTime = timestamp;
        thisRecord.deviceTime = nanos;
        thisRecord.level = level;
        thisRecord.root = shortTag;
        thisRecord.tag = tagName;
        thisRecord.thread = threadName;
        return thisRecord;
    }
}
