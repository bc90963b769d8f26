package app.ipc;

import android.os.IBinder;
import android.os.Messenger;

import java.util.Map;
import java.util.WeakHashMap;

import app.context.ActionContextImpl;
import app.holder.StateHolder;
import app.transaction2.ReplyHandler;
import client.internal.TimestampedValue;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import remote.RequestTimeoutException;

/**
 * The timeout of one pending reply: when no reply has taken the entry registered for the reply
 * binder and offset, it removes the entry and fails the callback with a RequestTimeoutException.
 */
public final class ClientTask extends Lambda implements Function0 {
    public final StateHolder registry;
    public final Messenger replyTo;
    public final DirectedOffset offset;
    public final ReplyHandler callback;
    public final ActionContextImpl request;
    public final long timeout;

    public ClientTask(StateHolder registry, Messenger replyTo, DirectedOffset offset, ReplyHandler callback,
            ActionContextImpl request, long timeout) {
        super(0);
        this.registry = registry;
        this.replyTo = replyTo;
        this.offset = offset;
        this.callback = callback;
        this.request = request;
        this.timeout = timeout;
    }

    public final Object invoke() {
        MessengerClient owner = (MessengerClient) registry.primary;
        WeakHashMap pending = (WeakHashMap) registry.secondary;
        Object entry = null;
        if (replyTo != null) {
            IBinder binder = replyTo.getBinder();
            Map offsets = (Map) pending.get(binder);
            if (offsets != null) {
                entry = offsets.remove(offset);
            }
        }
        // A reply that came first has taken the entry, and then nothing is left to time out.
        if (entry != null) {
            Triple registered = (Triple) ((TimestampedValue) entry).value();
            ReplyHandler handler = registered != null ? (ReplyHandler) registered.getFirst() : callback;
            handler.invoke(owner, null, new RequestTimeoutException(request.describe() + " > " + timeout + "ms", true));
        }
        return Unit.INSTANCE;
    }
}
