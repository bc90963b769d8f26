package client.internal;

import java.util.Objects;

/**
 * Represents a value with a time stamp.
 */
public abstract class TimestampedValue implements Comparable {

    /**
     * An instance that has no value and no time stamp.
     */
    public static final NullEntry EMPTY = new NullEntry(null, null);

    public TimestampedValue() {
    }

    /**
     * Compares this instance with another based on their time stamps.
     * Null time stamps are placed first
     *
     * @param other the other instance
     * @return a negative integer, zero, or a positive integer as
     *     this instance is less than, equal to, or greater than
     *     the other instance
     */
    public final int compareTimestamps(TimestampedValue other) {
        Long thisTime = timestamp();
        Long otherTime = other.timestamp();
        // A null time stamp sorts before any non-null one; two null time stamps compare as 0.
        if (thisTime == null) return otherTime == null ? 0 : -1;
        if (otherTime == null) return 1;
        // signum keeps the result to -1, 0 or 1.
        return Long.signum(thisTime - otherTime);
    }

    /**
     * Returns true if this value has a time stamp.
     *
     * @return if this value has a time stamp
     */
    public final boolean hasTimestamp() {
        return timestamp() != null;
    }

    /**
     * Returns the time stamp.
     *
     * @return the time stamp or null
     */
    public abstract Long timestamp();

    @Override
    public final int compareTo(Object input) {
        // Inputs that are not TimestampedValue throw ClassCastException.
        return compareTimestamps((TimestampedValue) input);
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public abstract Object value();

    @Override
    public final boolean equals(Object input) {
        if (input == this) return true;
        if (!(input instanceof TimestampedValue)) return false;
        TimestampedValue instance = (TimestampedValue) input;
        // Equal only with equal non-null time stamps and equal values. Values without a time stamp
        // equal only themselves.
        return hasTimestamp() && compareTimestamps(instance) == 0 && Objects.equals(value(), instance.value());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(timestamp(), value());
    }

    /**
     * Returns the time stamp of this value. The returned string is the result
     * returned by {@link Long#toString()} on the time stamp or "not occurred"
     * if the time stamp is null.
     *
     * @return the time stamp of this value
     */
    @Override
    public final String toString() {
        Long timestamp = timestamp();
        if (timestamp != null) {
            String time = timestamp.toString();
            if (time != null) return time;
        }
        return "not occurred";
    }

}
