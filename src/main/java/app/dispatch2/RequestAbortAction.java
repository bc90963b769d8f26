/*
 * Runs one follow-up step for a request as a zero-argument function, chosen by kind. Kind 0 tries
 * to abort a request that is neither final nor completed. It succeeds only while the request is
 * still in the requested map and its processed entry is absent or not final; it then stores
 * ABORTED, logs, and queues a kind 1 step. Otherwise it queues a PendingRequestTask. Kind 1, kind
 * 2, kind 3 and any other value pass the request and failure to RequestDispatcher.dispatchRequest
 * with different background flags.
 */
package app.dispatch2;

import io.renbeza.client.RequestState;

import java.util.LinkedHashMap;
import java.util.Map;

import cache.Cache;
import app.logging.TaggedLogger;
import logging2.LogMessage;

public final class RequestAbortAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    public final int kind;
    public final RequestImpl request;
    public final RequestDispatcher dispatcher;
    public final FailureImpl failure;

    public RequestAbortAction(RequestDispatcher dispatcher, RequestImpl request, FailureImpl failure, int kind) {
        super(0);
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.request = request;
        this.failure = failure;
    }

    /**
     * Fills the same fields as the other constructor; only the parameter order differs, which
     * keeps the two signatures distinct.
     */
    public RequestAbortAction(RequestImpl request, RequestDispatcher dispatcher, FailureImpl failure, int kind) {
        super(0);
        this.kind = kind;
        this.request = request;
        this.dispatcher = dispatcher;
        this.failure = failure;
    }

    @Override
    public final Object invoke() {
        // Kind 0 returns a Boolean telling whether the abort took effect; every other kind returns
        // Unit.
        switch( this.kind) {
            case 1: {
                // Dispatches only when dispatcher.abort reports success, and passes the same
                // background-blocked value to both calls.
                boolean backgroundBlocked = request.isBackgroundBlocked( true);
                if( dispatcher.abort(request, failure, backgroundBlocked) ) {
                    RequestDispatcher.dispatchRequest( dispatcher, request, null, failure, backgroundBlocked, null, false, 114);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                RequestDispatcher.dispatchRequest(dispatcher, request, null, failure, ! request.isBackgroundBlocked(false), null, false, 112 );
                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                RequestDispatcher.dispatchRequest(dispatcher, request, null, failure, true, null, false, 114 );
                return kotlin.Unit.INSTANCE;
            }
            default: {
                RequestDispatcher.dispatchRequest(dispatcher, request, null, failure, false, null, false, 114 );
                return kotlin.Unit.INSTANCE;
            }
            case 0: {
                RequestState state = null;
                RequestImpl request1 = this.request;
                // The request counts as finished when its state is final or it has completed
                boolean finished = !((request1 == null || (state = request1.state) == null || !state.getFinal()) && (request1 != null ? request1.state : null) != RequestState.COMPLETED);
                String requestId = request.requestId;
                Cache cache = dispatcher.store.store;
                // Both cache maps are keyed by request ID.
                Map availableRequests = ( LinkedHashMap )cache.requested;
                LinkedHashMap pendingRequests = (LinkedHashMap) cache.processed;
                if( failure != null && !finished ) {
                    PendingRequest pendingRequest = (PendingRequest) pendingRequests.get(requestId);
                    if(( pendingRequest == null || (state = pendingRequest.state) == null || !state.getFinal()) && availableRequests.containsKey( requestId)) {
                        dispatcher.storeRequest(request, RequestState.ABORTED, null, null);
                        TaggedLogger log = dispatcher.log;
                        if( log != null && log.logger.isEnabled( 4) ) {
                            Object[] args = {request, failure.getDetailedCode(), failure.message};
                            LogMessage message = log.logger.warnWith("Abort successful: %s -> (%d, %s)", args );
                            if( message != null ) {
                                log.withSpan( log.logger.getTagName(), 4, message);
                            } else if( message != null ) {
                                log.logAt( 4, message, log.logger.getTagName());
                            }
                        }
                        dispatcher.dispatch(request, 320, new RequestAbortAction( request, dispatcher, failure, 1));
                        return true;
                    }
                }
                // A failed attempt is logged only when a failure was given. The request goes to
                // PendingRequestTask either way, including when no failure was supplied.
                if( failure != null ) {
                    TaggedLogger log = dispatcher.log;
                    Object[] args = {request, failure.getDetailedCode(), failure.message};
                    if( log != null ) log.logger.logWith( 5, "Abort unsuccessful: %s -> (%d, %s)", args );
                }

                dispatcher.dispatch(request, 320, new PendingRequestTask( dispatcher, request, 1));
                return false;
            }
        }
    }
}
