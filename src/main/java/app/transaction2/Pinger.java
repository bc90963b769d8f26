/*
 * Tracks the latest ping for one ClientConnection on the messenger client's handler. schedule
 * posts a DeferredTask carrying a PingRequest after a delay and records it as pendingTask and
 * lastPing. cancel removes that task and marks the pinger stopped. restart replaces the task with
 * a new step-0 ping, using an interval derived from the session's stickiness.
 * PingRequest.isCurrent compares a ping against lastPing, so replacing or clearing lastPing makes
 * older pings stale. cancel and restart synchronize on the SimpleName field, while schedule itself
 * takes no lock.
 */
package app.transaction2;

import android.os.Handler;

import app.dispatch2.LogSink;
import app.dispatch2.QuarantineManager;
import app.ipc.LoggingHandler;
import app.ipc.MessengerClient;
import kotlin.NoWhenBranchMatchedException;
import client.internal.DeferredTask;
import client.internal.ProxyCall;
import client.internal.SimpleName;
import format.Formatter2;
import io.renbeza.client.ClientStickiness;
import logging.ExtendedLogger;
import text.Strings;

/**
 * Sends periodic pings for one ClientConnection. getDisposed reports whether it was cancelled.
 */
public final class Pinger implements LogSink {
    /**
     * Most recently scheduled ping. A new PingRequest copies its timestamp for steps after 0, and
     * isCurrent accepts only this exact instance; cancel sets it to null.
     */
    public PingRequest lastPing;
    /**
     * Handler task from the last successful schedule; cancel and restart remove it from the
     * handler.
     */
    public DeferredTask pendingTask;

    /**
     * Set once cancelled; pending pings are then no longer sent.
     */
    public boolean stopped;
    public final ClientConnection session;
    public final MessengerClient client;
    /**
     * Built from the session name and used in this class only as the lock object for cancel and
     * restart.
     */
    public final SimpleName string;

    public Pinger(ClientConnection session, MessengerClient client) {
        this.session = session;
        this.client = client;
        String name = session.getName();
        string = new SimpleName(name);
    }

    /**
     * Schedules a ping after the given delay.
     */
    public final void schedule(int step, long ms) {
        ClientConnection session = this.session;
        MessengerClient messenger = session.channel;
        long replyTimeout = messenger.startTime;
        long requestTimeout = messenger.lastSendTime;
        // The ping's ms is the later of the channel's startTime and lastSendTime; for example,
        // 1000 and 1500 give 1500.
        PingRequest ping = new PingRequest(this, step, replyTimeout < requestTimeout ? requestTimeout : replyTimeout,
                session.client.sessionId);
        String label = Strings.join("P", step, "=>");
        ProxyCall call = new ProxyCall(18, ping);
        MessengerClient client = this.client;
        Handler handler = (LoggingHandler) client.handler.getValue();
        ExtendedLogger log = client.logger;
        DeferredTask task = new DeferredTask(handler, log, call, label);
        // postDelayed returns false when the handler's looper is quitting. The task is then
        // dropped and the pinger is cancelled rather than left waiting on a ping that will never
        // run.
        if (!handler.postDelayed(task, ms)) {
            task = null;
        }
        if (task != null) {
            pendingTask = task;
            lastPing = ping;
            return;
        }
        cancel();
    }

    /**
     * Under the name lock, marks the pinger stopped, takes any pending task off the handler and
     * clears lastPing, so isCurrent is false for every outstanding ping. A second call only sets
     * the flag again.
     */
    public final void cancel() {
        synchronized (string) {
            stopped = true;
            DeferredTask task = pendingTask;
            if (task != null) {
                ((LoggingHandler) client.handler.getValue()).removeCallbacks(task);
                pendingTask = null;
            }
            lastPing = null;
        }
    }

    /**
     * Restart the ping, by calling this method.
     */
    public final void restart() {
        // NONE stickiness yields null, so nothing is removed or scheduled.
        Number interval = getIntervalMillis();
        if (interval != null) {
            long intervalMillis = interval.longValue();
            synchronized (string) {
                DeferredTask task = pendingTask;
                // The old task is removed from the handler, but pendingTask is not cleared here; a
                // successful schedule overwrites it.
                if (task != null) {
                    ((LoggingHandler) client.handler.getValue()).removeCallbacks(task);
                }
                // While quarantined, no new ping is posted, so the removed task is not replaced.
                if (QuarantineManager.quarantinedUntil() == null) {
                    // Step 0 begins a new run, so this ping takes the current time as its
                    // timestamp.
                    schedule(0, intervalMillis);
                }
            }
        }
    }

    /**
     * Gets the ping interval in ms, or null if ping should be disabled.
     */
    public final Long getIntervalMillis() {
        ClientStickiness stickiness = session.stickiness;
        long intervalMillis;
        // The interval grows with stickiness: 540000 ms is 9 minutes, 3540000 is 59, 10740000 is
        // 179 and 25140000 is 419.
        switch (stickiness) {
            case NONE:
                return null;
            case LOW:
                intervalMillis = 540000L;
                break;
            case MEDIUM:
                intervalMillis = 3540000L;
                break;
            case HIGH:
                intervalMillis = 10740000L;
                break;
            case MAXIMUM:
                intervalMillis = 25140000L;
                break;
            default:
                // Reached only for an enum constant not covered above.
                throw new NoWhenBranchMatchedException();
        }
        return intervalMillis;
    }

    @Override
    public final boolean getDisposed() {
        return stopped;
    }

    @Override
    public final String toString() {
        return Formatter2.describe(this, "Pinger",
                new Object[]{session.client.sessionId, getIntervalMillis(), 20000L, lastPing, 4}, false);
    }
}
