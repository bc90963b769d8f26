package client.internal;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function5;

import java.util.concurrent.TimeUnit;

/**
 * Contains a value with the time stamp of its last update and an update count.
 */
public final class TimedValue extends TimestampedValue {

    /**
     * Guards time, value and count. The fields are public, so code touching them directly must
     * hold this lock too.
     */
    public final Object lock = new Object();

    public Long time;
    public Object value;
    public int count;

    /**
     * Resets this value by setting the value and time stamp to null and the count to 0.
     */
    public static void reset(TimedValue instance) {
        synchronized (instance.lock) {
            instance.time = null;
            instance.value = null;
            instance.count = 0;
        }
    }

    /**
     * Updates the value of this instance, replacing any other old value.
     */
    public static void updateUnchecked(TimedValue instance, Object value) {
        // The kind-0 check always returns false, so any input that is not the same reference
        // replaces the value.
        instance.update(value, new StateCheck(2, 0));
    }

    @Override
    public final Long timestamp() {
        synchronized (lock) {
            return time;
        }
    }

    @Override
    public final Object value() {
        synchronized (lock) {
            return value;
        }
    }

    /**
     * Sets the time stamp, keeps the old value if the callback returns true for
     * it and the input, and counts the update. Returns the time stamp only on
     * the first update, else null.
     */
    public final Long update(Object input, Function2 checkUpdate) {
        synchronized (lock) {
            long t1 = System.currentTimeMillis();
            // Non-null only when no time stamp was set, that is, on the first update after
            // construction or reset.
            Long result = time == null ? t1 : null;
            time = t1;
            Object old = value;
            // A null old value is always replaced and the same reference is kept as is. Otherwise
            // a true result from the callback keeps the old value. The callback runs while the
            // lock is held.
            if (old == null || old != input && !((boolean) checkUpdate.invoke(old, input))) value = input;
            // The count grows even when the old value is kept.
            count++;
            return result;
        }
    }

    /**
     * Passes this instance, the time stamp, its age in the given unit, the
     * value and the count to the callback; null if there is no time stamp.
     */
    public final Object readAge(TimeUnit unit, Function5 readAge) {
        synchronized (lock) {
            Number t1 = time;
            if (t1 == null) return null;
            long t2 = t1.longValue();
            // TimeUnit.convert truncates: an update 59 seconds old has age 0 in MINUTES.
            return readAge.invoke(this, t2, unit.convert(System.currentTimeMillis() - t2, TimeUnit.MILLISECONDS), value, count);
        }
    }

}
