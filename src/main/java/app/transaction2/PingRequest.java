package app.transaction2;

import app.dispatch2.QuarantineManager;
import format.Formatter2;

/**
 * One scheduled ping. Only the instance held as its pinger's lastPing counts as current.
 */
public final class PingRequest {
    public final Pinger owner;
    public final int sequence;
    public final long ms;
    public final String sessionId;

    /**
     * When the pinger's run of pings began, that is when the first one (sequence 0) was scheduled
     * after the last activity; later pings of the run keep it.
     */
    public final long timestamp;

    public PingRequest(Pinger owner, int sequence, long ms, String sessionId) {
        this.owner = owner;
        this.sequence = sequence;
        this.ms = ms;
        this.sessionId = sessionId;
        PingRequest previous = owner.lastPing;
        this.timestamp = sequence == 0 || previous == null ? System.currentTimeMillis() : previous.timestamp;
    }

    /**
     * Whether this ping is still the current one of its pinger and may be sent.
     */
    public static final boolean isCurrent(PingRequest ping) {
        Pinger pinger = ping.owner;
        ClientConnection session = pinger.session;
        // A ping is no longer current once the pinger stopped, the host was disposed, a newer ping
        // replaced it, or a quarantine is active.
        if (!pinger.stopped && !session.getDisposed() && pinger.lastPing == ping) {
            if (QuarantineManager.quarantinedUntil() == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String toString() {
        return Formatter2.describe(this, "Ping", new Object[]{sequence, ms, sessionId}, false);
    }
}
