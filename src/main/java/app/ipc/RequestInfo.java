package app.ipc;

import android.os.PersistableBundle;

import java.util.Objects;

import app.bundle.BundleHelper;
import client.internal.Named;
import keys.PayloadKeys;

/**
 * What identifies a request across the messenger: its POS type, message key, session, id, time of
 * creation, priority, chunk range and expiry. Its name is the request id (with the range for a further chunk).
 */
public final class RequestInfo implements Named {
    public final String posType;
    public final MessageKey messageKey;
    public final String sessionId;
    public final String id;
    public final Long timestamp;
    public final Integer priority;
    public final ChunkRange range;
    public final Long expiry;

    public RequestInfo(String posType, MessageKey messageKey, String sessionId, String id, Long timestamp,
            Integer priority, ChunkRange range, Long expiry) {
        this.posType = posType;
        this.messageKey = messageKey;
        this.sessionId = sessionId;
        this.id = id;
        this.timestamp = timestamp;
        this.priority = priority;
        this.range = range;
        this.expiry = expiry;
    }

    /**
     * The same request for another chunk range.
     */
    public final RequestInfo withRange(ChunkRange range) {
        return new RequestInfo(posType, messageKey, sessionId, id, timestamp, priority, range, expiry);
    }

    /**
     * Reads a request info written under the PayloadKeys entries, with the same defaults as the
     * failure codec: a missing POS type is "pos", a missing id falls back to the session id, and
     * without either there is no request info.
     */
    public static RequestInfo fromBundle(PersistableBundle bundle) {
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }
        String posType = (String) BundleHelper.getValue(bundle, PayloadKeys.POS_TYPE);
        Integer packedKey = (Integer) BundleHelper.getValue(bundle, PayloadKeys.MESSAGE_KEY);
        String sessionId = (String) BundleHelper.getValue(bundle, PayloadKeys.SESSION_ID);
        String id = (String) BundleHelper.getValue(bundle, PayloadKeys.REQUEST_ID);
        if (id == null) {
            id = sessionId;
        }
        if (sessionId == null || id == null) {
            return null;
        }
        MessageKey messageKey = packedKey != null ? new MessageKey(packedKey >>> 8, (byte) packedKey.intValue()) : null;
        return new RequestInfo(posType == null ? "pos" : posType, messageKey, sessionId, id,
                (Long) BundleHelper.getValue(bundle, PayloadKeys.TIMESTAMP),
                (Integer) BundleHelper.getValue(bundle, PayloadKeys.PRIORITY),
                BundleHelper.readRange((PersistableBundle) BundleHelper.getValue(bundle, PayloadKeys.RANGE)),
                (Long) BundleHelper.getValue(bundle, PayloadKeys.EXPIRY));
    }

    public final String getName() {
        // A further chunk of a list is a request of its own beside the first part, which keeps the id.
        return range == null || range.chunk == 0 ? id : id + range;
    }

    public final String toString() {
        // For example "pos:abc-1(2=[0,5])".
        return posType + ":" + id + (range != null ? range.toString() : "");
    }

    public final int hashCode() {
        return Objects.hash(posType, messageKey, sessionId, id, timestamp, priority, range, expiry);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RequestInfo)) {
            return false;
        }
        RequestInfo that = (RequestInfo) other;
        return Objects.equals(posType, that.posType) && Objects.equals(messageKey, that.messageKey)
                && Objects.equals(sessionId, that.sessionId) && Objects.equals(id, that.id)
                && Objects.equals(timestamp, that.timestamp) && Objects.equals(priority, that.priority)
                && Objects.equals(range, that.range) && Objects.equals(expiry, that.expiry);
    }
}
