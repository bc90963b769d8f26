package app.model;

import app.dispatch2.FailureImpl;
import app.dispatch2.RequestCallback;
import app.ipc.RequestInfo;
import app.context.ActionContextImpl;

import io.renbeza.client.Request;

import kotlin.jvm.functions.Function6;
import kotlin.jvm.functions.Function7;
import kotlin.jvm.internal.Lambda;

/**
 * Lets a six-argument callback function stand where RequestCallback takes seven: the request info
 * is not passed on; the callback, request, session, result, failure and stale flag are (the order
 * of AmountStoreCallback.handleAmount, the six-argument callback made for ActionCallback).
 */
public final class FunctionAdapter extends Lambda<Integer> implements Function7<RequestCallback, Request, ActionContextImpl, Object, RequestInfo, FailureImpl, Boolean, Integer> {

    public final Function6 function;

    public FunctionAdapter(Function6 function) {
        super(7);
        this.function = function;
    }

    @Override
    public Integer invoke(RequestCallback callback, Request request, ActionContextImpl session, Object result, RequestInfo info, FailureImpl failure, Boolean stale) {
        return (Integer) function.invoke(callback, request, session, result, failure, stale);
    }

}
