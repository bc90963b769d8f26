package logging2;

/**
 * One log record: its sequence number, times, level, tags and thread. Records come from the pool
 * of LogEntryFactory; references counts their holders, and the last release returns the record to
 * the pool.
 */
public final class LogKey {
    public Integer sequence;
    /** Milliseconds of the device clock. */
    public long deviceTime;
    /** Milliseconds of the clock synchronized with the payment app, or null. */
    public Long synchronizedTime;
    public Integer level;
    /** The tag without its appended parts. */
    public String root;
    public String tag;
    public String thread;
    public int references;

    public final void release() {
        synchronized (this) {
            references--;
            if (references > 0) {
                return;
            }
            references = 0;
        }
        // A busy pool drops the record.
        if (LogEntryFactory.recordPool.size() < LogEntryFactory.maxBufferSize) {
            LogEntryFactory.recordPool.offer(this);
        }
    }

    @Override
    public final String toString() {
        return "LogKey[" + sequence + "; " + level + "; " + tag + "; " + thread + "]";
    }
}
