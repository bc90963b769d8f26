/*
 * Supplies the two lazy values of a RequestImpl, picked by index: 0 gives the creation time as a
 * Date, and any other index resolves the request's options. Resolution takes initialOptions from
 * the request and nulls it, so a second resolving call throws. For an unchunked request with an
 * options callback, it posts that callback to the manager's handler. It then blocks the calling
 * thread on a lock condition until a signal, a final request state, an interrupt or four waits.
 * The same options object is returned and optionsResolved is set.
 */
package app.dispatch2;

import android.os.Handler;

import app.action.CallbackDispatcher;
import app.dispatch.RequestTask2;
import app.logging.TaggedLogger;
import client.internal.ClientSupport;
import client.internal.ProxyCall;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import logging2.LogMessage;

public final class RequestOptionsLoader extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    public final int index;
    public final RequestImpl request;


    @Override
    public final Object invoke() {
        Date result;
        // Any index other than 0 resolves options; 0 only wraps created in a Date.
        if (this.index != 0) {
            final RequestImpl receiver = this.request;
            final RequestOptionsImpl options = receiver.initialOptions;
            if (options == null) {
                // A second resolve finds the field nulled just below and throws here.
                throw new FailureImpl(null, null, null, 330, 90, 0, null, "!request", null, 3535).asFailureException(this.request);
            }
            String msg = null;
            receiver.initialOptions = null;
            // Chunked requests skip the callback and get the options unchanged.
            if (!receiver.getChunked()) {
                final RequestDispatcher manager = this.request.getManager();
                final RequestImpl request2 = this.request;
                final RequestHandlerOnRequestOptions onRequestOptions = (RequestHandlerOnRequestOptions) manager.client.findCallback(request2, RequestHandlerOnRequestOptions.class);
                if (onRequestOptions != null) {
                    // A null handler means nothing is dispatched and no wait happens.
                    final Handler handler = Dispatcher.runOnHandler(manager.getHandler(request2), 310, request2, new RequestTask2(manager, onRequestOptions, request2, options, 7));
                    if (handler != null) {
                        final ReentrantLock lock = new ReentrantLock();
                        final Condition complete = lock.newCondition();
                        // Held until the wait starts, so the callback's signal cannot come before it.
                        lock.lock();
                        // The dispatched work gets the same lock and condition that the loop below
                        // waits on.
                        Dispatcher.dispatchOn(handler, 310, request2, new CallbackDispatcher(manager, onRequestOptions, request2, options, complete, lock));
                        // Start of the elapsed time reported in the warning.
                        final long start = System.currentTimeMillis();

                        // Waits for the options callback in up to four rounds.
                        for (int attempts = 1; attempts < 5; ++attempts) {
                            Boolean ready = (Boolean) ClientSupport.withLock(lock, new ProxyCall(14, complete));
                            // TRUE (signalled) ends the wait without a warning, and null counts as an
                            // interruption. Any other value repeats the round unless the request
                            // has become final, so after the fourth round the not-available
                            // message remains.
                            if (kotlin.jvm.internal.Intrinsics.areEqual(ready, Boolean.TRUE)) {
                                break;
                            }

                            if (ready == null) {
                                msg = "Interrupted while waiting for request options after %dms: %s -> %s";
                                break;
                            }

                            if (request2.state.getFinal()) {
                                msg = "Request completed concurrently while waiting for request options after %dms: %s -> %s";
                                break;
                            }

                            msg = "Request options not available after %dms: %s -> %s";
                        }
                        // Drops the hold taken before dispatch; whichever message was last set
                        // decides the warning.
                        lock.unlock();

                        final TaggedLogger log = manager.log;
                        // No warning only when the first round was signalled; a signal in a later
                        // round keeps the not-available message set by the round before. An
                        // interrupt 120ms after dispatch logs the interrupted message with 120 as
                        // its first argument.
                        if (log != null && msg != null && log.logger.isEnabled(5)) {
                            final Object[] args = new Object[]{System.currentTimeMillis() - start, request2, options};
                            final LogMessage message = log.logger.warnWith(msg, args);
                            if (message != null) {
                                log.withSpan(log.logger.getTagName(), 5, message);
                            } else if (message != null) {
                                log.logAt(5, message, log.logger.getTagName());
                            }
                        }
                    }
                }
            }

            // Set on every resolving path that reaches here, even if the callback never answered.
            this.request.optionsResolved = true;
            return options;
        } else {
            result = new Date(this.request.created);
        }

        return result;
    }

    public RequestOptionsLoader(final RequestImpl request, int index) {
        super(0);
        this.index = index;
        this.request = request;
    }
}
