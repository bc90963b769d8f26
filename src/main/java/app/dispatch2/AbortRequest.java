/*
 * Aborts one client request and reports the outcome as a Pair of a Boolean and the FailureImpl
 * built from the given code and message. After an optional warning log, the request state picks
 * the path. A created request, or a processing one that is neither a ProcessingAction nor
 * read-only, is aborted locally through the dispatcher's abortLocked. Any other processing request
 * has an abort sent over the current client session, and every remaining state yields false. The
 * Boolean is true only when the local abort or the send succeeded.
 */
package app.dispatch2;

import app.ipc.Version;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import app.logging.TaggedLogger;
import app.transaction2.BundleFactory;
import app.transaction2.ClientConnection;
import app.transaction2.ClientSession;
import app.transaction2.ConnectionResultHandler;
import app.transaction2.FailureBundleCodec;
import app.transaction2.RequestBuilder;
import app.transaction2.TransactionBundles;
import app.action.FailureHandler2;
import io.renbeza.client.ProcessingAction;
import io.renbeza.client.RequestState;
import keys.BundleKey;
import keys.DefaultPresets;
import keys.SharedKeys;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import logging2.LogMessage;
import app.transaction.TransactionMarshaller;

public final class AbortRequest extends Lambda implements Function0 {

    public final RequestImpl request;
    public final int code;
    public final String message;
    public final RequestDispatcher context;
    public final boolean coerced;

    public AbortRequest(RequestImpl request, int code, String message, RequestDispatcher context, boolean coerced) {
        super(0);
        this.request = request;
        this.code = code;
        this.message = message;
        this.context = context;
        this.coerced = coerced;
    }

    @Override
    public final Object invoke() {
        RequestInfo info = request.info;
        FailureImpl error = new FailureImpl(null, info, null, 800, code, 0, null, message, null, 3533);
        TaggedLogger log = context.log;
        boolean success = false;
        if (log != null && log.logger.isEnabled(4)) {
            // The coerced flag only changes the log wording, telling an abort forced on the client
            // apart from one the client asked for.
            Object[] args = { coerced ? "coerced for" : "requested by", request, error.getDetailedCode(), error.message };
            LogMessage logMessage = log.logger.warnWith("Abort %s client: %s -> (%d, %s)", args);
            if (logMessage != null) {
                log.withSpan(log.logger.getTagName(), 4, logMessage);
            } else if (logMessage != null) {
                log.logAt(4, logMessage, log.logger.getTagName());
            }
        }
        RequestState state = request.state;
        switch (state) {
            case CREATED:
                success = true;
                break;
            case PROCESSING: {
                RequestImpl current = this.request;
                // These requests break out of the switch with success set, so they are aborted
                // locally by abortLocked rather than over the connection.
                if (!(current.config.action instanceof ProcessingAction) && !current.getReadOnly()) {
                    success = true;
                    break;
                }
                ClientSession timers = context.getTimers();
                RequestImpl request = this.request;
                ClientConnection connection = timers.handle.currentSession();
                // Without a current session nothing is sent and the result stays false.
                if (connection != null) {
                    ActionRunner action = request.config;
                    MessageKey messageKey = MessageKey.withMinor(DefaultPresets.preset, timers.clientId);
                    MessageKey customMessageKey = request.info.messageKey;
                    TransactionMarshaller parts = timers.pipeline;
                    Version endpoint = connection.requestState.version;
                    TransactionBundles bundles = (TransactionBundles) parts.primary;
                    FailureBundleCodec codec = (FailureBundleCodec) parts.secondary;
                    BundleFactory factory = (BundleFactory) parts.tertiary;
                    RequestBuilder builder = new RequestBuilder(bundles, codec, factory, messageKey, endpoint);
                    builder.setRequest(request);
                    builder.runner = action;
                    // A message key stored on the request replaces the one built from the default
                    // preset and the client id.
                    if (customMessageKey != null) {
                        builder.key = customMessageKey;
                    }
                    builder.error = error;
                    BundleKey resultKey = SharedKeys.resultKey;
                    FailureHandler2 handler = new FailureHandler2(timers, request, error, 3);
                    // The builder carries the request, its runner and the error; a non-null return
                    // from sendRequest, given 5000 as its limit and a handler wrapping the error,
                    // counts as success.
                    if (connection.sendRequest(builder, 5000L, new ConnectionResultHandler(resultKey, handler, false, builder)) != null) {
                        success = true;
                    }
                }
                // Returns here so that a request handed to the connection is never also aborted
                // locally.
                Boolean result = success;
                return new Pair<>(result, error);
            }
            default:
                break;
        }
        // abortLocked runs only after a successful state check; otherwise false is returned
        // together with the error.
        Boolean result = success ? context.abortLocked(request, error) : success;
        return new Pair<>(result, error);
    }
}
