package client.internal;

import text.Strings;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import format.Formatter2;

/**
 * Contains a server time and the local reference time at which it was obtained.
 */
public final class ServerTime {

    /**
     * Shared formatter in UTC with a literal Z suffix. SimpleDateFormat holds mutable state, so
     * concurrent users need their own synchronisation.
     */
    public static final SimpleDateFormat ISO_FORMAT;

    static {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ISO_FORMAT = dateFormat;
    }

    public final String source;
    public final long time;
    public final long reference;

    /**
     * Constructs a server time with the given time and reference. The time is
     * the given time. The reference should be the current time when the
     * {@code time} was obtained.
     *
     * @param source the source of this instance
     * @param time the time
     * @param reference the time when {@code time} was obtained
     */
    public ServerTime(String source, long time, long reference) {
        this.source = source;
        this.time = time;
        this.reference = reference;
    }

    /**
     * Returns the skew between the server time and reference time in the
     * given unit.
     *
     * @param unit the time unit
     * @return the skew between the server time and reference time
     */
    public final long getSkew(TimeUnit unit) {
        // A time of 0 means no server time and gives no skew. Example: time 10000 and reference
        // 7000 give 3 in SECONDS. A negative skew means the server is behind.
        return time == 0L ? 0L : unit.convert(time - reference, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true if the source of this instance is equal to the source of
     * the other instance.
     *
     * @param other the other object
     * @return true if the source of this instance is equal to the
     *     source of the other instance
     */
    @Override
    public final boolean equals(Object other) {
        // Equality and hash use only the source; time and reference are ignored.
        if (!(other instanceof ServerTime)) return false;
        if (other == this) return true;
        return Objects.equals(source, ((ServerTime) other).source);
    }

    @Override
    public final int hashCode() {
        // Requires a non-null source.
        return source.hashCode();
    }

    /**
     * Returns the formatted server time, followed by the source if that
     * differs from it. If there is a skew, the skew in seconds and the
     * formatted reference time follow.
     *
     * @return this instance as a string
     */
    @Override
    public final String toString() {
        TimeUnit unit = TimeUnit.SECONDS;
        String timestamp = Formatter2.formatTimestamp(time);
        String source = this.source;
        // The source is shown only when it differs from the formatted time.
        if (!Objects.equals(timestamp, source)) timestamp = Strings.concat(timestamp, " / ", source);
        long skew = getSkew(unit);
        // With skew 3, the text ends in " - skew: 3 seconds: " and the formatted reference.
        if (skew != 0L) return timestamp + " - skew: " + skew + " " + unit.name().toLowerCase(Locale.US) + ": " + (Formatter2.formatTimestamp(reference));
        return timestamp;
    }

}
