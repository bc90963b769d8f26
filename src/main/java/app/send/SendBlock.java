package app.send;

import app.dispatch.ClientCallbackTask;
import app.dispatch.ResponseTask;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestImpl;
import app.ipc.BundleSource;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * The coroutine body that hands an unmarshalled reply to its request: the dispatcher's callback
 * handling runs with a callback task that answers through the response task. It never suspends.
 */
public final class SendBlock extends Lambda implements Function2 {
    public final RequestDispatcher dispatcher;
    public final RequestImpl request;
    public final BundleSource source;
    public final Object data;
    public final ResponseTask responseTask;

    public SendBlock(RequestDispatcher dispatcher, RequestImpl request, BundleSource source, Object data,
            ResponseTask responseTask) {
        super(2);
        this.dispatcher = dispatcher;
        this.request = request;
        this.source = source;
        this.data = data;
        this.responseTask = responseTask;
    }

    // Called with the coroutine scope and the continuation; the result is returned directly.
    public final Object invoke(Object scope, Object continuation) {
        dispatcher.handleCallback(request, source, data, new ClientCallbackTask(dispatcher, request, responseTask));
        return Unit.INSTANCE;
    }
}
