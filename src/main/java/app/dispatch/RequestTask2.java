/*
 * Runs one of eleven actions chosen by caseId when invoked as a Kotlin Function0; the four Object
 * fields carry that action's inputs, cast to different types per case. Cases 1 and 8 execute a
 * store or amount callback. On an AsyncHandler with thread naming off they run inline, tracking
 * the callback id and recording time, looper state and any error; otherwise a DispatchTask2 gets
 * the same inputs on a named thread. Other cases forward to RequestDispatcher, fill a
 * PersistableBundle through an ObjectPool, close out a failed service binding, or log and restart
 * a client connection. Only case 9 returns something other than kotlin.Unit.
 */
package app.dispatch;

import app.dispatch2.AsyncHandler;
import app.dispatch2.AwaitableAction;
import app.dispatch2.CallbackIdFormatter;
import app.dispatch2.CallbackRecord;
import app.dispatch2.CallbackTracker;
import app.dispatch2.Dispatcher;
import app.dispatch2.FailureImpl;
import app.dispatch2.RequestCallback;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestOptionsImpl;

import app.action.DispatchTask2;
import app.action.StoreLookupCallback2;

import app.connect.BoundServiceConnection;
import app.connect.ServiceConnector;

import app.ipc.BundleSource;
import app.ipc.MessengerClient;

import app.logging.TaggedLogger;

import app.transaction2.ClientConnection;
import app.transaction2.ClientConnector;

import bundles.ObjectPool;

import client.internal.TimedValue;

import logging.ExtendedLogger;

import logging2.LogMessage;

import format.Formatter2;

import text.format.QuotedText;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.MustRemainInBackground;
import io.renbeza.client.RequestHandler;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import io.renbeza.client.config.ConfigureRenbeza;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.transaction.LoyaltyTransaction;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.PersistableBundle;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class RequestTask2 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * Values 0 to 9 select their own case; any other value falls to the default reconnect branch.
     */
    public final int caseId;
    /**
     * Each case casts target, argument, payload and extra to its own types, so they must match the
     * caseId or invoke fails with ClassCastException.
     */
    public final Object target;
    public final Object argument;
    public final Object payload;
    public final Object extra;

    public RequestTask2(Object target, Object argument, Object payload, Object extra, int caseId) {
        // Arity 0, matching Function0.
        super(0);
        this.caseId = caseId;
        this.target = target;
        this.argument = argument;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        final kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (caseId) {
            case 0: {
                final kotlin.jvm.internal.Ref.ObjectRef requestContext1 = (kotlin.jvm.internal.Ref.ObjectRef) target;
                final StringBuilder sb = (StringBuilder) extra;
                // Only the first run with an empty ref writes. Once element holds the boxed int it
                // is non-null, so later runs leave both the ref and the QuotedText alone. For
                // example, an argument of 42 and a builder holding "ab" set element to 42 and text
                // to "ab".
                if (requestContext1.element == null) {
                    requestContext1.element = ((kotlin.jvm.internal.Ref.IntRef) argument).element;
                    ((QuotedText) payload).text = sb.toString();
                }
                return unit;
            }
            case 1: {
                final RequestImpl requestImpl = (RequestImpl) target;
                // The request's action must be a ConfigureRenbeza here, since onStore is called on
                // it.
                final ConfigureRenbeza configureRenbeza = (ConfigureRenbeza) requestImpl.config.action;
                final StoreLookupCallback2 storeLookupCallback = (StoreLookupCallback2) argument;
                final BundleSource bundleSource = (BundleSource) payload;
                final List actions = (List) extra;
                final CallbackTracker callbackTracker = requestImpl.execPhase;
                final ConcurrentLinkedDeque concurrentLinkedDeque = requestImpl.callbacks;
                final Integer currentId = Dispatcher.getCurrentId();
                // A current callback id must be set on the Dispatcher before this case runs;
                // without it, IllegalStateException is thrown before anything else happens.
                if (currentId == null) {
                    throw new IllegalStateException("!callback");
                }
                final int id = currentId;
                // This formatted id names the callback in the disposed log and is handed to
                // DispatchTask2.
                final String callbackName = CallbackIdFormatter.formatter.format(currentId, true);
                final Handler currentHandler = Dispatcher.getCurrentHandler();
                // offLooper is what the CallbackRecord stores, and it decides the "!" suffix on
                // the thread name below.
                final boolean onLooper = Dispatcher.isOnLooper(currentHandler);
                final boolean offLooper = !onLooper;
                final AsyncHandler asyncHandler;
                if (currentHandler instanceof AsyncHandler) {
                    asyncHandler = (AsyncHandler) currentHandler;
                } else {
                    asyncHandler = null;
                }
                // Only an AsyncHandler with thread naming off runs inline. A plain Handler, a null
                // handler or an AsyncHandler with thread naming on takes the named-thread path.
                if (asyncHandler != null && !asyncHandler.getThreadNaming()) {
                    // Runs the callback directly on the current handler thread
                    if (requestImpl.getDisposed()) {
                        // A disposed request skips the callback entirely and is only logged, and
                        // only when an active logger exists and enables level 5.
                        final TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                        if (activeLogger != null) {
                            final ExtendedLogger logger = activeLogger.logger;
                            if (logger.isEnabled(5)) {
                                final LogMessage message = logger.errorWith(
                                        new IllegalStateException("!dispatch: " + callbackName + " ~ " + requestImpl),
                                        "Cannot dispatch, disposed: %s ~ %s", callbackName, requestImpl);
                                if (message != null) {
                                    activeLogger.withSpan(logger.getTagName(), 5, message);
                                } else if (message != null) {
                                    activeLogger.logAt(5, message, logger.getTagName());
                                }
                            }
                        }
                    } else {
                        if (concurrentLinkedDeque != null) {
                            // The id stays in the request's callback list only while the callback
                            // runs; finally removes it whether the calls return or throw.
                            concurrentLinkedDeque.add(currentId);
                        }
                        // Taken before recordResult, so the record's start time covers both calls.
                        final long currentTimeMillis = System.currentTimeMillis();
                        try {
                            // The result bundle is recorded on the callback before onStore runs,
                            // so it is already in place when the action receives the callback.
                            storeLookupCallback.recordResult(bundleSource);
                            configureRenbeza.onStore(requestImpl, actions, storeLookupCallback);
                        } catch (Throwable t) {
                            // Throwables are stored as pending state with FALSE instead of
                            // escaping, and finally reads them back.
                            Dispatcher.setPendingState(new kotlin.Pair(t, Boolean.FALSE));
                        } finally {
                            // Read in finally on both paths: after a throw it holds the throwable
                            // stored above, and after success whatever the Dispatcher holds.
                            final kotlin.Pair pendingState = Dispatcher.takePendingState();
                            final Throwable pendingError = (Throwable) pendingState.getFirst();
                            final boolean booleanValue = (Boolean) pendingState.getSecond();
                            final CallbackRecord callbackRecord = new CallbackRecord(id, currentTimeMillis, "exec",
                                    Boolean.valueOf(Dispatcher.isClientResumed()), offLooper, pendingError);
                            callbackTracker.record(callbackRecord);
                            concurrentLinkedDeque.remove(currentId);
                            asyncHandler.getExecStats().record(callbackRecord);
                            // Comes last, so the tracker, the callback list and the handler's exec
                            // stats already hold this run if it throws.
                            Dispatcher.raiseSuppressed(id, pendingError, booleanValue);
                        }
                    }
                } else {
                    // Hands the callback over to a named thread
                    final String threadName = id + "-" + requestImpl.info;
                    String name;
                    // Falls back to "acme-thread" when there is no AsyncHandler or it has no name.
                    if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                        name = "acme-thread";
                    }
                    // A "!" is appended when off the looper, for example "acme-thread!".
                    // DispatchTask2 receives the request, id, handler, names and the store inputs
                    // to run the callback on that thread.
                    Formatter2.runNamed(threadName, name.concat(!onLooper ? "!" : ""),
                            new DispatchTask2(requestImpl, requestImpl, id, offLooper, asyncHandler, callbackName,
                                    storeLookupCallback, bundleSource, configureRenbeza, requestImpl, actions));
                }
                return unit;
            }
            // Creates the POS data bundle at most once per ref and the pool at most once per
            // options object, then stores extra under the payload key.
            case 2: {
                final RequestOptionsImpl requestOptionsImpl = (RequestOptionsImpl) argument;
                final kotlin.jvm.internal.Ref.ObjectRef bundleRef = (kotlin.jvm.internal.Ref.ObjectRef) target;
                // The bundle is created and attached with setPosData only on the first call for
                // this ref; later calls reuse bundleRef.element.
                if (bundleRef.element == null) {
                    final PersistableBundle persistableBundle = new PersistableBundle();
                    bundleRef.element = persistableBundle;
                    requestOptionsImpl.setPosData(persistableBundle);
                }
                ObjectPool objectPool = requestOptionsImpl.posDataPool;
                // Made once per options object and reused by later calls, wrapping whatever bundle
                // the ref holds at creation time.
                if (objectPool == null) {
                    objectPool = new ObjectPool((PersistableBundle) bundleRef.element, 6);
                    requestOptionsImpl.posDataPool = objectPool;
                }
                // payload is the key and extra the value, of any type.
                objectPool.put((String) payload, extra);
                return unit;
            }
            // Passes the request, payload and caller callback straight to dispatchRequest.
            case 3: {
                ((RequestDispatcher) target).dispatchRequest((RequestImpl) argument, payload, (CallerCallback) extra);
                return unit;
            }
            case 4: {
                // Reports that the main thread cannot block waiting for the request, naming the
                // awaitable in the message. It hands that failure, with the action and the Long
                // extra, to dispatchAction.
                final FailureImpl failure = new FailureImpl(null, null, null, 315, Integer.valueOf(130), 0, null,
                        "cannot block main waiting for request: " + (AwaitableAction) target, null, 3535);
                RequestDispatcher.dispatchAction((RequestDispatcher) argument, (io.renbeza.client.Action) payload, null,
                        (Long) extra, failure, 34);
                return unit;
            }
            case 5: {
                final RequestDispatcher requestDispatcher = (RequestDispatcher) target;
                final RequestImpl requestImpl = (RequestImpl) argument;
                // Wraps the payload, the request and the MustRemainInBackground extra in a
                // RequestTask of case 3, and dispatches it for the request with a null second
                // argument.
                requestDispatcher.dispatch(requestImpl, null,
                        new RequestTask(payload, requestImpl, (MustRemainInBackground) extra, 3));
                return unit;
            }
            case 6: {
                final RequestDispatcher requestDispatcher = (RequestDispatcher) target;
                final RequestImpl requestImpl = (RequestImpl) argument;
                // Same as case 5, but with a RequestTask of case 6 carrying the handler and the
                // String extra.
                requestDispatcher.dispatch(requestImpl, null,
                        new RequestTask(requestImpl, (RequestHandler) payload, (String) extra, 6));
                return unit;
            }
            // Forwards the handler, request and options to dispatchRequestOptions.
            case 7: {
                ((RequestDispatcher) target).dispatchRequestOptions((RequestHandlerOnRequestOptions) argument,
                        (RequestImpl) payload, (RequestOptionsImpl) extra);
                return unit;
            }
            case 8: {
                final RequestImpl requestImpl = (RequestImpl) target;
                // Mirrors case 1 for a LoyaltyTransaction: the action must be one, and onAmount is
                // called with the token instead of onStore with an actions list.
                final LoyaltyTransaction loyaltyTransaction = (LoyaltyTransaction) requestImpl.config.action;
                final LoyaltyToken loyaltyToken = (LoyaltyToken) argument;
                final RequestCallback requestCallback = (RequestCallback) payload;
                final BundleSource bundleSource = (BundleSource) extra;
                final CallbackTracker callbackTracker = requestImpl.execPhase;
                final ConcurrentLinkedDeque concurrentLinkedDeque = requestImpl.callbacks;
                final Integer currentId = Dispatcher.getCurrentId();
                // As in case 1, a missing callback id throws before any state changes.
                if (currentId == null) {
                    throw new IllegalStateException("!callback");
                }
                final int id = currentId;
                final String callbackName = CallbackIdFormatter.formatter.format(currentId, true);
                final Handler currentHandler = Dispatcher.getCurrentHandler();
                final boolean onLooper = Dispatcher.isOnLooper(currentHandler);
                final boolean offLooper = !onLooper;
                final AsyncHandler asyncHandler;
                if (currentHandler instanceof AsyncHandler) {
                    asyncHandler = (AsyncHandler) currentHandler;
                } else {
                    asyncHandler = null;
                }
                if (asyncHandler != null && !asyncHandler.getThreadNaming()) {
                    // Runs the callback directly on the current handler thread
                    if (requestImpl.getDisposed()) {
                        final TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                        if (activeLogger != null) {
                            final ExtendedLogger logger = activeLogger.logger;
                            if (logger.isEnabled(5)) {
                                final LogMessage message = logger.errorWith(
                                        new IllegalStateException("!dispatch: " + callbackName + " ~ " + requestImpl),
                                        "Cannot dispatch, disposed: %s ~ %s", callbackName, requestImpl);
                                if (message != null) {
                                    activeLogger.withSpan(logger.getTagName(), 5, message);
                                } else if (message != null) {
                                    activeLogger.logAt(5, message, logger.getTagName());
                                }
                            }
                        }
                    } else {
                        if (concurrentLinkedDeque != null) {
                            concurrentLinkedDeque.add(currentId);
                        }
                        final long currentTimeMillis = System.currentTimeMillis();
                        try {
                            // The bundle is recorded on the callback before onAmount runs.
                            requestCallback.recordResult(bundleSource);
                            loyaltyTransaction.onAmount(requestImpl, loyaltyToken, requestCallback);
                        } catch (Throwable t) {
                            Dispatcher.setPendingState(new kotlin.Pair(t, Boolean.FALSE));
                        } finally {
                            final kotlin.Pair pendingState = Dispatcher.takePendingState();
                            final Throwable pendingError = (Throwable) pendingState.getFirst();
                            final boolean booleanValue = (Boolean) pendingState.getSecond();
                            final CallbackRecord callbackRecord = new CallbackRecord(id, currentTimeMillis, "exec",
                                    Boolean.valueOf(Dispatcher.isClientResumed()), offLooper, pendingError);
                            callbackTracker.record(callbackRecord);
                            concurrentLinkedDeque.remove(currentId);
                            asyncHandler.getExecStats().record(callbackRecord);
                            // Last again, after the record is stored in the tracker and the
                            // handler's stats.
                            Dispatcher.raiseSuppressed(id, pendingError, booleanValue);
                        }
                    }
                } else {
                    // Hands the callback over to a named thread
                    final String threadName = id + "-" + requestImpl.info;
                    String name;
                    if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                        name = "acme-thread";
                    }
                    // The loyalty inputs go to DispatchTask2 in place of case 1's store inputs;
                    // the thread name follows the same rules.
                    Formatter2.runNamed(threadName, name.concat(!onLooper ? "!" : ""),
                            new DispatchTask2(requestImpl, requestImpl, id, offLooper, asyncHandler, callbackName,
                                    loyaltyTransaction, requestImpl, loyaltyToken, requestCallback, bundleSource));
                }
                return unit;
            }
            case 9: {
                // Closes out a failed service binding. It logs the difference between the
                // binding's and the connector's timestamps, asks bindingConfig.failConnection for
                // the result, and always reaches the unbind check.
                final BoundServiceConnection boundServiceConnection = (BoundServiceConnection) target;
                final ComponentName componentName2 = (ComponentName) extra;
                final String label = (String) payload;
                final ServiceConnector serviceConnector = (ServiceConnector) argument;
                final ExtendedLogger logger = serviceConnector.logger;
                final TimedValue connectSlot = serviceConnector.connectQueue;
                Object result;
                try {
                    try {
                        final TimedValue bindingSlot = boundServiceConnection.bindingSlot;
                        final TimedValue bindQueue = serviceConnector.bindingSuffix;
                        final Long n = bindingSlot.timestamp();
                        final Long n2 = bindQueue.timestamp();
                        Object value;
                        // If either timestamp is missing the difference is logged as "?";
                        // otherwise, for example, 1500 and 1200 give 300.
                        if (n == null || n2 == null) {
                            value = null;
                        } else {
                            value = n - n2;
                        }
                        logger.logWith(5, "%s %s__b9c677cec032561de6205103abf716b43f28c93727f03e3c68bd84049f0301ba__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                label, (value == null) ? "?" : value, componentName2, boundServiceConnection);
                        // failConnection receives the component, the connection currently in
                        // connectedSlot and the label; its return value becomes the result of
                        // invoke.
                        result = boundServiceConnection.bindingConfig.failConnection(componentName2,
                                (ClientConnection) boundServiceConnection.connectedSlot.value(), label);
                    } catch (Exception ex) {
                        // Any Exception from the log call or from failConnection is logged with
                        // the label, and the logger's return value becomes the result. Other
                        // Throwables escape after the finally block.
                        result = logger.logFull(5, ex,
                                "%s__3fb15b93b3c7793dce10601843738d113ba7a97dde37fff79b716c2dd9a0fc25__", label);
                    }
                } finally {
                    // Unbinds unless another component has taken over the connection
                    final Intent intent = (Intent) connectSlot.value();
                    final ComponentName component;
                    if (intent != null) {
                        component = intent.getComponent();
                    } else {
                        component = null;
                    }
                    // No stored intent, an intent without a component, or one naming this same
                    // component all lead to unbind; an intent for a different component leaves the
                    // binding in place.
                    if (component == null || component.equals(componentName2)) {
                        serviceConnector.unbind(label);
                    }
                }
                return result;
            }
            default: {
                // Here target is the MessengerClient, argument the connector, payload the
                // connection and extra the Function2 used to restart.
                final ExtendedLogger logger2 = ((MessengerClient) target).logger;
                final ClientConnection clientConnection = (ClientConnection) payload;
                // The reconnect is logged only when the client has a logger with level 4 enabled;
                // the restart below runs either way.
                if (logger2 != null && logger2.isEnabled(4)) {
                    final LogMessage message = logger2.warnWith("Reconnecting: %s", clientConnection);
                    if (message != null) {
                        logger2.withSpan(logger2.getTagName(), 4, message);
                    } else if (message != null) {
                        logger2.logAt(4, message, logger2.getTagName());
                    }
                }
                final ClientConnector clientConnector = (ClientConnector) argument;
                // Restarts the request on the same connection with the Function2 from extra,
                // passing true.
                ClientConnector.startRequest((kotlin.jvm.functions.Function2) extra, clientConnection, clientConnector, true);
                return unit;
            }
        }
    }
}
