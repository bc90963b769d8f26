/*
 * Runs one deferred piece of client work and records how it went. invoke first refuses to run when
 * the target is a disposed LogSink and logs an error instead. Otherwise it registers the call id
 * on the parent request and runs the work. A finally block then builds an "exec" CallbackRecord,
 * adds it to the parent's exec phase and the handler's stats, and hands any error to
 * Dispatcher.raiseSuppressed. Failures from the work go through the Dispatcher's pending state
 * rather than being thrown from here.
 */
package app.action;

import app.dispatch2.RequestImpl;
import app.dispatch2.AsyncHandler;
import app.dispatch2.CallbackRecord;
import app.dispatch2.Dispatcher;
import app.dispatch2.LogSink;
import app.dispatch2.RequestCallback;
import app.ipc.BundleSource;
import app.logging.TaggedLogger;
import kotlin.jvm.internal.Lambda;
import client.internal.Disposable;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import logging.ExtendedLogger;
import logging2.LogMessage;
import text.Strings;

import io.renbeza.client.config.ConfigureRenbeza;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.transaction.LoyaltyTransaction;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Deferred zero-argument dispatch with two variants chosen by kind: 0 runs a store lookup through
 * ConfigureRenbeza.onStore, 1 runs a loyalty amount through LoyaltyTransaction.onAmount. The
 * primary, secondary and tertiary fields hold different types in each variant, so they must be
 * cast to match kind.
 */
public final class DispatchTask2 extends Lambda implements Function0 {
    /**
     * Set by the constructor that was used rather than passed in: 0 for the store constructor and
     * 1 for the loyalty one. invoke treats any value other than 0 as the loyalty variant.
     */
    public final int kind;
    /**
     * Checked for disposal before anything runs, then cast to RequestImpl inside the try, so a
     * target of another type makes the work fail into the catch and be recorded as the error.
     */
    public final Object target;
    public final RequestImpl parentRequest;
    /**
     * Added to the parent's callbacks deque while the work runs and removed in the finally block;
     * it also stamps the CallbackRecord and the raiseSuppressed call.
     */
    public final int callId;
    /**
     * Copied into the exec record as its async flag.
     */
    public final boolean async;
    public final AsyncHandler handler;
    public final String name;
    public final Object primary;
    public final BundleSource context;
    public final Object secondary;
    public final RequestImpl request;
    public final Object tertiary;

    public DispatchTask2(Object target, RequestImpl parentRequest, int callId, boolean async, AsyncHandler handler,
            String name, StoreLookupCallback2 callback, BundleSource context, ConfigureRenbeza renbeza,
            RequestImpl request, List stores) {
        // Arity 0 because invoke takes no arguments; the store list goes in tertiary and the
        // ConfigureRenbeza in secondary.
        super(0);
        this.kind = 0;
        this.target = target;
        this.parentRequest = parentRequest;
        this.callId = callId;
        this.async = async;
        this.handler = handler;
        this.name = name;
        this.primary = callback;
        this.context = context;
        this.secondary = renbeza;
        this.request = request;
        this.tertiary = stores;
    }

    public DispatchTask2(Object target, RequestImpl parentRequest, int callId, boolean async, AsyncHandler handler,
            String name, LoyaltyTransaction transaction, RequestImpl request, LoyaltyToken token,
            RequestCallback callback, BundleSource context) {
        // Here the transaction goes in primary, the token in secondary and the callback in
        // tertiary.
        super(0);
        this.kind = 1;
        this.target = target;
        this.parentRequest = parentRequest;
        this.callId = callId;
        this.async = async;
        this.handler = handler;
        this.name = name;
        this.primary = transaction;
        this.request = request;
        this.secondary = token;
        this.tertiary = callback;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                StoreLookupCallback2 callback = (StoreLookupCallback2) primary;
                // Only a LogSink target can be disposed; any other target, including null, goes
                // straight to dispatch.
                Disposable disposable = target instanceof LogSink ? (LogSink) target : null;
                if (disposable != null && disposable.getDisposed()) {
                    TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                    if (activeLogger != null) {
                        ExtendedLogger log = activeLogger.logger;
                        // Level 5 gates the whole message, so when it is off a disposed target is
                        // dropped with nothing logged.
                        if (log.isEnabled(5)) {
                            String message = Strings.concat("!dispatch: ", name, " ~ ", target);
                            LogMessage logMessage = log.errorWith(new IllegalStateException(message),
                                    "Cannot dispatch, disposed: %s ~ %s", name, target);
                            if (logMessage != null) {
                                activeLogger.withSpan(log.getTagName(), 5, logMessage);
                            } else if (logMessage != null) {
                                activeLogger.logAt(5, logMessage, log.getTagName());
                            }
                        }
                    }
                } else {
                    if (parentRequest != null) {
                        ConcurrentLinkedDeque callbacks = parentRequest.callbacks;
                        if (callbacks != null) {
                            // The id is boxed on add, so the Integer.valueOf remove in the finally
                            // block matches it by equality.
                            callbacks.add(callId);
                        }
                    }
                    // Start time of the run, stored in the exec record.
                    long invocation = System.currentTimeMillis();
                    try {
                        RequestImpl owner = (RequestImpl) target;
                        // The callback is handed the bundle source first, then passed to onStore
                        // with the request and the store list.
                        callback.recordResult(context);
                        ((ConfigureRenbeza) secondary).onStore(request, (List) tertiary, callback);
                    } catch (Throwable th) {
                        // the failure is reported by the dispatcher once the exec record is written
                        Dispatcher.setPendingState(new Pair(th, Boolean.FALSE));
                    } finally {
                        // Runs whether or not the work threw; the pending pair holds the error and
                        // whether it is suppressed, and after a throw in this try it is that
                        // throwable with false.
                        Pair pending = Dispatcher.takePendingState();
                        Throwable error = (Throwable) pending.getFirst();
                        boolean suppressed = (Boolean) pending.getSecond();
                        Boolean isResumed = Dispatcher.isClientResumed();
                        // The record carries the call id, start time, phase name, the client's
                        // resume state, the async flag and the error, and the same instance goes
                        // to both the parent and the handler.
                        CallbackRecord stats = new CallbackRecord(callId, invocation, "exec", isResumed, async, error);
                        if (parentRequest != null) {
                            parentRequest.execPhase.add(stats);
                            parentRequest.callbacks.remove(Integer.valueOf(callId));
                        }
                        if (handler != null) {
                            handler.getExecStats().add(stats);
                        }
                        // Reporting is left to the dispatcher until the record is stored, so exec
                        // stats exist even when the error is raised.
                        Dispatcher.raiseSuppressed(callId, error, suppressed);
                    }
                }
                return unit;
            }
            default: {
                // Same disposal check as the store variant; every exit returns Unit without
                // running the loyalty work.
                Disposable disposable = target instanceof LogSink ? (LogSink) target : null;
                if (disposable != null && disposable.getDisposed()) {
                    TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                    if (activeLogger == null) {
                        return unit;
                    }
                    ExtendedLogger log = activeLogger.logger;
                    if (log.isEnabled(5)) {
                        String message = Strings.concat("!dispatch: ", name, " ~ ", target);
                        LogMessage logMessage = log.errorWith(new IllegalStateException(message),
                                "Cannot dispatch, disposed: %s ~ %s", name, target);
                        if (logMessage != null) {
                            activeLogger.withSpan(log.getTagName(), 5, logMessage);
                            return unit;
                        }
                        if (logMessage != null) {
                            activeLogger.logAt(5, logMessage, log.getTagName());
                            return unit;
                        }
                    }
                    return unit;
                }
                if (parentRequest != null) {
                    ConcurrentLinkedDeque callbacks = parentRequest.callbacks;
                    if (callbacks != null) {
                        callbacks.add(callId);
                    }
                }
                long invocation = System.currentTimeMillis();
                try {
                    RequestImpl owner = (RequestImpl) target;
                    // Casts follow the loyalty constructor: transaction in primary, token in
                    // secondary and callback in tertiary.
                    LoyaltyTransaction transaction = (LoyaltyTransaction) primary;
                    LoyaltyToken token = (LoyaltyToken) secondary;
                    RequestCallback processor = (RequestCallback) tertiary;
                    processor.recordResult(context);
                    transaction.onAmount(request, token, processor);
                } catch (Throwable th) {
                    // the failure is reported by the dispatcher once the exec record is written
                    Dispatcher.setPendingState(new Pair(th, Boolean.FALSE));
                } finally {
                    // Same bookkeeping as the store variant, so both kinds leave matching exec
                    // records.
                    Pair pending = Dispatcher.takePendingState();
                    Throwable error = (Throwable) pending.getFirst();
                    boolean suppressed = (Boolean) pending.getSecond();
                    Boolean isResumed = Dispatcher.isClientResumed();
                    CallbackRecord stats = new CallbackRecord(callId, invocation, "exec", isResumed, async, error);
                    if (parentRequest != null) {
                        parentRequest.execPhase.add(stats);
                        parentRequest.callbacks.remove(Integer.valueOf(callId));
                    }
                    if (handler != null) {
                        handler.getExecStats().add(stats);
                    }
                    Dispatcher.raiseSuppressed(callId, error, suppressed);
                }
                return unit;
            }
        }
    }
}
