/*
 * Runs one of two deferred steps, chosen by which constructor built it: the one taking the request
 * first sets kind 0, and the one taking the handler first sets kind 1. Kind 0 gives up on a
 * blocking wait by dispatching the other action with a failure naming the request and the handler,
 * and returns Unit. Kind 1 posts a RequestTask2 for the same request, dispatcher, other action and
 * timeout onto the handler, and returns true.
 */
package app.dispatch2;

import android.os.Handler;

import io.renbeza.client.Action;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import app.dispatch.RequestTask2;

public final class BlockingWaitTask extends Lambda implements Function0 {

    public final int kind;
    public final AwaitableAction request;
    public final Handler handler;
    public final RequestDispatcher state;
    public final AwaitableAction other;
    public final Long timeout;

    public BlockingWaitTask(AwaitableAction request, Handler handler, RequestDispatcher state, AwaitableAction other, Long timeout) {
        super(0);
        this.kind = 0;
        this.request = request;
        this.handler = handler;
        this.state = state;
        this.other = other;
        this.timeout = timeout;
    }

    public BlockingWaitTask(Handler handler, AwaitableAction request, RequestDispatcher state, AwaitableAction other, Long timeout) {
        super(0);
        this.kind = 1;
        this.handler = handler;
        this.request = request;
        this.state = state;
        this.other = other;
        this.timeout = timeout;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Handler current = this.handler;
        switch (kind) {
            case 0: {
                String message = "cannot block handled thread waiting for request: " + this.request + " !~ " + current;
                FailureImpl error = new FailureImpl(null, null, null, 315, 130, 0, null, message, null, 3535);
                // The failure goes to the other action, not the awaited one, together with the
                // timeout.
                RequestDispatcher.dispatchAction(this.state, (Action) this.other, null, this.timeout, error, 34);
                return Unit.INSTANCE;
            }
            default: {
                ThreadLocal threadLocal = Dispatcher.currentHandler;
                Long timeout = this.timeout;
                Dispatcher.dispatchOn(current, 110, null, new RequestTask2(this.request, this.state, this.other, timeout, 4));
                return Boolean.TRUE;
            }
        }
    }
}
