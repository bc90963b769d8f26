/*
 * Holds a time stamp and a value fixed at construction, either possibly null;
 * TimestampedValue.EMPTY is one with both null.
 */
package client.internal;

public final class NullEntry extends TimestampedValue {

    public final Long timestamp;
    public final Object value;

    public NullEntry(Long timestamp, Object value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public final Long timestamp() {
        return this.timestamp;
    }

    @Override
    public final Object value() {
        return this.value;
    }

}
