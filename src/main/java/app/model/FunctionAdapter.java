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
 * Lets a six-argument callback function stand where RequestCallback takes seven: the callback
 * itself is not passed on, the request, session, result, request info, failure and stale flag are.
 */
public final class FunctionAdapter extends Lambda implements Function7<RequestCallback, Request, ActionContextImpl, Object, RequestInfo, FailureImpl, Boolean, Integer> {

    public final Function6 function;

    public FunctionAdapter(Function6 function) {
        super(7);
        this.function = function;
    }

    @Override
    public Integer invoke(RequestCallback callback, Request request, ActionContextImpl session, Object result, RequestInfo info, FailureImpl failure, Boolean stale) {
        return (Integer) function.invoke(request, session, result, info, failure, stale);
    }

}
