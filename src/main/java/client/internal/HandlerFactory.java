package client.internal;

import android.os.Handler;
import android.os.Message;

import app.dispatch.TaggedLambda;
import format.Formatter2;

/**
 * A Handler.Callback whose behaviour is chosen by its kind. Kind 1: the messages that reach a
 * MessengerClient's looper (replies and requests of the remote side), handled by TaggedLambda 19.
 */
public final class HandlerFactory implements Handler.Callback {
    public final int kind;
    public final Object owner;

    public HandlerFactory(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (kind == 1) {
            // Under the owner's lock, as a send records its pending reply (Formatter2.guarded):
            // a reply that comes back at once is not looked up before its request is recorded.
            synchronized (owner) {
                Formatter2.dispatch(owner, null, new TaggedLambda(owner, msg, 19), 7);
            }
            return true;
        }
        return false;
    }
}
