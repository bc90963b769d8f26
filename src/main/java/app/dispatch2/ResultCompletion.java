/*
 * Deferred step that settles a captured request by calling RequestDispatcher.dispatchRequest with
 * a result and outcome derived from its captured values.
 */
package app.dispatch2;

public final class ResultCompletion extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    public final Object result;
    public final RequestDispatcher manager;
    public final RequestImpl request;
    public final Object fallback;
    public final Object failure;
    public final boolean notifyFlag;

    public ResultCompletion(final Object result, final RequestDispatcher manager, final RequestImpl request, final Object fallback, final Object failure, final boolean notifyFlag) {
        super(0);
        this.result = result;
        this.manager = manager;
        this.request = request;
        this.fallback = fallback;
        this.failure = failure;
        this.notifyFlag = notifyFlag;
    }

    @Override
    public final Object invoke() {
        final FailureImpl failure = Failures2.toFailure(this.result);
        RequestDispatcher manager = this.manager;
        final RequestImpl request = this.request;
        Object result;
        // The fallback is used unless the result converts to a failure that carries a non-null
        // value.
        if (failure == null || (result = failure.value) == null) {
            result = this.fallback;
        }

        Object outcome;
        // Outcome order: the converted failure, then the captured failure, then the request's
        // state as read when this runs.
        if (failure != null) {
            outcome = failure;
        } else {
            outcome = this.failure;
            if (outcome == null) {
                outcome = request.state;
            }
        }

        RequestDispatcher.dispatchRequest(manager, request, result, outcome, this.notifyFlag, null, false, 112);
        return kotlin.Unit.INSTANCE;
    }
}
