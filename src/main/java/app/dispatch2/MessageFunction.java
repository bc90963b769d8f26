/*
 * One lambda class holding three three-argument callbacks chosen by kind, each casting the
 * captured object to its own type. Kind 0 compares two values and records a mask when they differ.
 * Kind 1 handles a message or error arriving on a ClientConnection, and other kinds complete a
 * callback for a ClientSession by finding its request. Kind 1 reads the shared receiver cache only
 * while holding ClientConnector.LOCK and calls the receiver after releasing it.
 */
package app.dispatch2;

import app.context.ActionContextImpl;
import app.bundle.BundleHelper;
import app.dispatch.ClientCallbackTask;
import app.ipc.BundleSource;
import app.ipc.ClientException;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.ipc.RequestInfo;
import app.ipc.Version;
import app.transaction2.ClientConnection;
import app.transaction2.ClientConnector;
import app.transaction2.ClientSession;
import app.transaction2.RequestCompletion;
import client.internal.IdentifiedValue;
import format.Formatter2;
import io.renbeza.client.FailureException;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Request;
import io.renbeza.client.Tier;
import logging.ExtendedLogger;
import logging2.LogMessage;

import java.util.HashMap;

public final class MessageFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function3 {
    public final int kind;
    public final Object captured;

    public MessageFunction(int kind, Object captured) {
        super(3);
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object a, Object b, Object c) {
        switch (this.kind) {
            case 0:
                {
                    // Captured is an IntRef that collects masks: when a is non-null and differs
                    // from b the mask is ORed in, so element 1 with mask 4 becomes 5. A null a
                    // never changes it, and the equality result is returned.
                    int filterMask = ((Number) c).intValue();
                    boolean equal = kotlin.jvm.internal.Intrinsics.areEqual(a, b);
                    if (!equal && a != null) {
                        ((kotlin.jvm.internal.Ref.IntRef) this.captured).element |= filterMask;
                    }
                    return equal;
                }
            case 1:
                {
                    MessengerClient messenger = (MessengerClient) a;
                    BundleSource message = (BundleSource) b;
                    Exception error = (Exception) c;
                    // A client exception means the connection closed: it is logged and marked
                    // released, and a connection not yet disposed also gets its idle timer
                    // cancelled and a closing callback task posted to the client's handler.
                    if (error instanceof ClientException) {
                        ExtendedLogger extendedLogger = messenger.logger;
                        ClientConnection connection = (ClientConnection) this.captured;
                        // Logged at level 3 only when enabled; the origin shown is REMOTE for a
                        // retryable exception and LOCAL otherwise.
                        if (extendedLogger != null && extendedLogger.isEnabled(3)) {
                            LogMessage logMessage = extendedLogger.warnWith("Connection closed via %s origin: %s",
                                    ((ClientException) error).retryable ? Tier.REMOTE : Tier.LOCAL, connection);
                            if (logMessage != null) {
                                extendedLogger.withSpan(extendedLogger.getTagName(), 3, logMessage);
                            } else if (logMessage != null) {
                                extendedLogger.logAt(3, logMessage, extendedLogger.getTagName());
                            }
                        }
                        boolean wasDisposed;
                        // Reading disposed and setting released under the connection's monitor
                        // makes them one step for other code holding that monitor.
                        synchronized (connection) {
                            wasDisposed = connection.getDisposed();
                            connection.released = true;
                        }
                        if (!wasDisposed) {
                            connection.idleTimer.cancel();
                            RenbezaClient client = connection.client.context;
                            client.getClientManager().postToHandler(client.options.getClientHandler(), 20,
                                    new ClientCallbackTask(connection, null, error, 7));
                        }
                    } else {
                        // Other errors and ordinary messages go through processIncoming, which
                        // returns a FailureException or null; code 490 diverts to the client's
                        // failure handling unless code 75 is also present.
                        FailureException checkedError = ClientConnection.processIncoming((ClientConnection) this.captured, "message", message, error);
                        if (FailureUtil.hasFailureCode(checkedError, 490)) {
                            if (!Failures2.hasAnyCode(checkedError, 75)) {
                                ((ClientConnection) this.captured).client.handleFailure(checkedError, null, false);
                            }
                        } else {
                            kotlin.jvm.functions.Function3 receiver;
                            synchronized (ClientConnector.LOCK) {
                                HashMap cache = ClientConnector.cache;
                                Integer messageId;
                                MessageKey messageKey;
                                // The receiver key is the minor part of the message key; a missing
                                // message or key looks up null, which HashMap allows.
                                if (message != null && (messageKey = ((ActionContextImpl) message).key) != null) {
                                    messageId = messageKey.minor;
                                } else {
                                    messageId = null;
                                }
                                receiver = (kotlin.jvm.functions.Function3) cache.get(messageId);
                                // A missing receiver is logged at level 5, with the cache
                                // contents, while the lock is still held.
                                if (receiver == null) {
                                    ClientConnector clientConnector = ClientConnector.instance;
                                    if (clientConnector != null) {
                                        clientConnector.logger.logWith(5, "No receiver for: %s -> %s -> %s",
                                                message == null ? "no message" : message, cache, clientConnector);
                                    }
                                }
                            }
                            // The receiver runs outside the lock, and afterwards the connection's
                            // idle timeout is rescheduled for this message.
                            if (receiver != null) {
                                receiver.invoke(messenger, message, checkedError);
                                ((ClientConnection) this.captured).rescheduleIdle(message);
                            } else {
                                // With no receiver and a connected client, the error is created or
                                // adjusted and passed to handleFailure before being logged.
                                if (((ClientConnection) this.captured).client.isConnected()) {
                                    if (checkedError == null) {
                                        // With no incoming error, a LOCAL failure with code 470 is
                                        // created to report that the message can't be handled.
                                        checkedError = ClientConnection.createFailure((ClientConnection) this.captured, 470,
                                                "cannot handle message", 5010, Tier.LOCAL);
                                    } else {
                                        ClientConnection clientConnection = (ClientConnection) this.captured;
                                        Tier local = Tier.LOCAL;
                                        String[] ignoredPackages = Failures2.ignoredPackages;
                                        // A failure whose origin isn't LOCAL is copied with every
                                        // field kept except origin, which becomes REMOTE if the
                                        // field was LOCAL and LOCAL otherwise; the old failure
                                        // becomes the cause.
                                        if (checkedError.getFailure().getOrigin() != local) {
                                            // Rebuild the failure with its origin turned around
                                            Request request = checkedError.getRequest();
                                            FailureImpl failure = (FailureImpl) checkedError.getFailure();
                                            String label = failure.label;
                                            RequestInfo requestInfo = failure.request;
                                            Long time = failure.requestCode;
                                            Integer code = failure.callbackId;
                                            TraceRef codes = failure.codes;
                                            TierKey first = codes.primary;
                                            TierKey second = codes.secondary;
                                            int attempts = failure.attempts;
                                            Tier origin = failure.origin == local ? Tier.REMOTE : local;
                                            String description = failure.version;
                                            String details = failure.message;
                                            FailureException cause = failure.asFailureException(null);
                                            ErrorInfo context = failure.failureDetail;
                                            FailureImpl flipped = new FailureImpl(label, requestInfo, time, code, first, second,
                                                    attempts, origin, description, details, cause, false, context);
                                            // value is not one of the constructor arguments, so it
                                            // is copied after construction.
                                            flipped.value = failure.value;
                                            checkedError = new FailureException(request, flipped);
                                        }
                                        checkedError = clientConnection.client.handleFailure(checkedError, null, false);
                                    }
                                }
                                // Logged whether or not the client is connected; when it isn't,
                                // checkedError may still be null here.
                                messenger.logger.logErrorMessage(6, checkedError, "Cannot handle message: %s -> %s",
                                        message == null ? "no message" : message, (ClientConnection) this.captured);
                            }
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    MessengerClient messenger = (MessengerClient) a;
                    BundleSource requestBundle = (BundleSource) b;
                    Exception error2 = (Exception) c;
                    RequestInfo called;
                    // The request info comes from the callback's bundle; a null bundle leaves it
                    // null.
                    if (requestBundle != null) {
                        called = ((ActionContextImpl) requestBundle).requestInfo();
                    } else {
                        called = null;
                    }
                    ClientSession session = (ClientSession) this.captured;
                    RequestDispatcher requestDispatcher = session.client;
                    ClientConnection currentSession = session.handle.currentSession();
                    Version minVersion = BundleHelper.mode4;
                    // Plugin requests are ignored unless there is a current session whose version
                    // is at least BundleHelper.mode4.
                    boolean ignorePlugin = !(currentSession != null && currentSession.requestState.version.compareVersions(minVersion) >= 0);
                    RequestCompletion requestCompleted = new RequestCompletion(session, error2, called, requestBundle, messenger);
                    // Without request info, the completion gets no request and a REMOTE failure
                    // describing the missing request id.
                    if (called == null) {
                        Integer detailedCode = 1090;
                        requestCompleted.invoke(null,
                                new FailureImpl(null, null, null, 320, detailedCode, 0, Tier.REMOTE, "no request id for callback", null, 3407));
                    } else {
                        IdentifiedValue dispatcher = requestDispatcher.dispatcher;
                        Object found;
                        // The search runs under the dispatcher's lock and yields a pair: the
                        // request found and a flag.
                        synchronized (dispatcher.lock) {
                            found = Formatter2.findRequest(dispatcher, null, new CompletionCheck(requestDispatcher, called, ignorePlugin), 5);
                        }
                        kotlin.Pair pair = (kotlin.Pair) found;
                        RequestImpl request = (RequestImpl) pair.getFirst();
                        // When the flag is true the completion receives a failure from
                        // createRequestFailure; otherwise it receives no failure.
                        requestCompleted.invoke(request, ((Boolean) pair.getSecond()).booleanValue()
                                ? RequestDispatcher.createRequestFailure(requestDispatcher, request, 3, 12) : null);
                    }
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
