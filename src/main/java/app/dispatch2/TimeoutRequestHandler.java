/*
 * Handles a request that may have to wait on an AwaitableAction's lock: it stores the request for
 * the caller, optionally runs a task under that lock, and then either processes the request or
 * reports a timeout. The assume flag starts true and is passed to that locked task. If it is false
 * afterwards, the request is failed through the dispatcher with a message naming the awaited
 * description and the elapsed seconds.
 */
package app.dispatch2;

import app.dispatch.TaggedLambda;
import client.internal.ClientSupport;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import text.Strings;

import java.util.concurrent.TimeUnit;

public final class TimeoutRequestHandler implements RequestHandlerOnRequest {
    public final RequestHandlerOnRequestOptions options;
    public final String description;
    public final AwaitableAction lock;
    public final long startedAt;
    public final RequestDispatcher callback;
    public final boolean waitForLock;
    public final Boolean skipProcess;
    public final kotlin.jvm.internal.Ref.ObjectRef requestHolder;

    public TimeoutRequestHandler(kotlin.jvm.internal.Ref.ObjectRef requestHolder, boolean waitForLock, AwaitableAction lock, RequestHandlerOnRequestOptions options, Boolean skipProcess, long startedAt, RequestDispatcher callback, String description) {
        this.requestHolder = requestHolder;
        this.waitForLock = waitForLock;
        this.lock = lock;
        this.options = options;
        this.skipProcess = skipProcess;
        this.startedAt = startedAt;
        this.callback = callback;
        this.description = description;
    }

    @Override
    public final void onRequest(Request request) {
        // Stored first, so the holder has the request even when it ends up timed out.
        this.requestHolder.element = request;
        kotlin.jvm.internal.Ref.BooleanRef assume = new kotlin.jvm.internal.Ref.BooleanRef();
        assume.element = true;
        if (this.waitForLock) {
            AwaitableAction awaitableAction = this.lock;
            ClientSupport.withLock(awaitableAction.getLock$renbeza_client_release(), new TaggedLambda(awaitableAction, assume, 10));
        }
        if (assume.element) {
            RequestHandlerOnRequestOptions requestHandlerOnRequestOptions = this.options;
            if (requestHandlerOnRequestOptions != null) {
                requestHandlerOnRequestOptions.onRequestOptions(request, request.getOptions());
            }
            // Processing is skipped only when skipProcess is exactly FALSE; null and TRUE both
            // process.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.skipProcess, Boolean.FALSE)) {
                request.process();
            }
            return;
        }
        // Whole seconds since startedAt, truncated, so 2,500 ms reports ~2.
        long operationTime = TimeUnit.SECONDS.convert(System.currentTimeMillis() - this.startedAt, TimeUnit.MILLISECONDS);
        // The cast requires the incoming request to be a RequestImpl.
        RequestImpl requestImpl = (RequestImpl) request;
        String id = request.getId();
        String message = Strings.appendWith(new StringBuilder("request timeout waiting on '").append(this.description).append("' for ~").append(operationTime), "s: ", id);
        this.callback.checkWithHandler(requestImpl, -1, message, true);
    }
}
