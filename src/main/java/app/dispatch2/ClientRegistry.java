package app.dispatch2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function3;

/**
 * The client's delayed request completions. A completion is asked (readiness, force, first) whether
 * it could complete its request; it answers false while the app is not ready for the result (a
 * request that must remain in the background waits until the app is resumed). Pending ones are
 * asked again on update, and a timeout or a replacement releases them. The count of requests that
 * must remain in the background is kept here too.
 */
public final class ClientRegistry {
    public final ClientManagerImpl manager;
    public final LinkedHashSet pending = new LinkedHashSet();
    public final ArrayList completed = new ArrayList();
    public int backgroundCount;

    public ClientRegistry(ClientManagerImpl manager) {
        this.manager = manager;
    }

    /** Whether the app is resumed: null while unknown. */
    public final Boolean current() {
        return manager.getTrackedActivity().isResumed();
    }

    /**
     * Takes completion out of the pending ones. With force it completes its request now whatever
     * the readiness; without, it is dropped (its request was replaced or completed).
     */
    public final void release(Function3 completion, boolean force) {
        boolean wasPending;
        synchronized (this) {
            wasPending = pending.remove(completion);
            if (force) {
                completed.add(completion);
            }
        }
        if (force && wasPending) {
            completion.invoke(current(), Boolean.TRUE, Boolean.FALSE);
        }
    }

    public final void cancel(Function3 completion, boolean force) {
        release(completion, force);
    }

    /** Asks every pending completion again; those that complete leave the pending ones. */
    public final void update() {
        Object[] waiting;
        synchronized (this) {
            waiting = pending.toArray();
        }
        Boolean ready = current();
        for (Object item : waiting) {
            Function3 completion = (Function3) item;
            if ((Boolean) completion.invoke(ready, Boolean.FALSE, Boolean.FALSE)) {
                synchronized (this) {
                    if (pending.remove(completion)) {
                        completed.add(completion);
                    }
                }
            }
        }
    }

    @Override
    public final String toString() {
        synchronized (this) {
            return "ClientRegistry[pending=" + pending.size() + ", background=" + backgroundCount + "]";
        }
    }
}
