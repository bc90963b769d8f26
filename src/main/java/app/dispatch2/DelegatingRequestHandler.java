/*
 * Adapts the client's Action, RequestHandler and Handled callbacks onto an ActionDelegate,
 * forwarding each event to the matching callOn method. Results that arrive through onAmount and
 * onStore go through handleCallback. It unwraps the result, pulls out the chunk and the response
 * code, and passes all of them to callOnCallback. getHandler and toString also defer to the
 * delegate, so the adapter carries no state of its own beyond that reference.
 */
package app.dispatch2;

import android.os.Handler;

import io.renbeza.client.Action;
import io.renbeza.client.ActionDelegate;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.ChunkedUtil;
import io.renbeza.client.Failure;
import io.renbeza.client.Handled;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandler;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.domain.Store;

import java.util.List;

public abstract class DelegatingRequestHandler<R> implements Action<R>, RequestHandler, Handled {
    public final ActionDelegate delegate;

    public DelegatingRequestHandler(ActionDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The callback must be a RequestCallback or the cast throws. A ReadOnlyOutputList is unwrapped
     * to its items for the delegate, but the chunk is computed from the original result, so paging
     * information taken from the wrapper is not lost by the unwrapping.
     */
    public final void handleCallback(Request request, Object result, Action.Callback callback) {
        RequestCallback requestCallback = (RequestCallback) callback;
        Object items = result instanceof ReadOnlyOutputList ? ((ReadOnlyOutputList) result).items : result;
        ChunkedList.Chunk chunk = ChunkedUtil.chunk(result);
        int responseCode = requestCallback.responseCode;
        this.delegate.callOnCallback(request, items, chunk, responseCode, requestCallback);
    }

    @Override
    public final Handler getHandler() {
        ActionDelegate actionDelegate = this.delegate;
        if (actionDelegate instanceof Handled) {
            return ((Handled) actionDelegate).getHandler();
        }
        return null;
    }

    @Override
    public final void onAbort(Request request, boolean isClientResumed, Failure failure) {
        this.delegate.callOnAbort(request, isClientResumed, failure);
    }

    public void onAmount(Request request, LoyaltyToken loyaltyToken, Action.Callback<Amount> callback) {
        // The token goes in as the result, and the callback must still be a RequestCallback for
        // handleCallback's cast.
        handleCallback(request, loyaltyToken, callback);
    }

    @Override
    public final void onComplete(Manager manager, Long l, Request request, Object completion) {
        this.delegate.callOnComplete(manager, l, request, completion);
    }

    @Override
    public final void onFinal(Manager manager, Long l, Request request, Object result) {
        this.delegate.callOnFinal(manager, l, request, result);
    }

    @Override
    public final void onProcessing(Request request, String message) {
        this.delegate.callOnProcessing(request, message);
    }

    @Override
    public final void onRequest(Request request) {
        this.delegate.callOnRequest(request);
    }

    @Override
    public final void onRequestOptions(Request request, RequestOptions requestOptions) {
        this.delegate.callOnRequestOptions(request, requestOptions);
    }

    /**
     * The list is unwrapped only if it is a ReadOnlyOutputList; any other list reaches the
     * delegate as is.
     */
    public void onStore(Request request, List<? extends Store> list, ConfigureRenbezaOnStoreCallback callback) {
        handleCallback(request, list, callback);
    }

    @Override
    public void onSuccess(Request request, R obj) {
        this.delegate.callOnSuccess(request, obj);
    }

    @Override
    public final String toString() {
        return this.delegate.toString();
    }
}
