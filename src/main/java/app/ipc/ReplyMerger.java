package app.ipc;

import client.internal.NullEntry;
import client.internal.TimestampedValue;
import kotlin.Triple;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Merges a new pending-reply entry without a timeout task into the one already registered for the
 * same offset: the new callback and tag take over, and the earlier timeout task stays in force.
 */
public final class ReplyMerger extends Lambda implements Function2 {
    public final int kind;
    public final Object callback;
    public final String tag;

    public ReplyMerger(Object callback, String tag, int kind) {
        super(2);
        this.callback = callback;
        this.tag = tag;
        this.kind = kind;
    }

    public final Object invoke(Object previous, Object added) {
        Triple earlier = (Triple) ((TimestampedValue) previous).value();
        Object task = earlier != null ? earlier.getSecond() : null;
        return new NullEntry(System.currentTimeMillis(), new Triple(callback, task, tag));
    }
}
