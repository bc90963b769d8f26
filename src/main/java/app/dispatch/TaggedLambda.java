package app.dispatch;

import keys.PlatformKeys;
import keys.ByteArrayKeys;
import keys.SharedKeys;
import keys.BundleKey;
import keys.DefaultPresets;
import keys.KeyGroup;
import keys.ActionContext;

import app.dispatch2.FailureImpl;
import app.dispatch2.SuspendAction;
import app.dispatch2.CallbackIdFormatter;
import app.dispatch2.MainThread;
import app.dispatch2.CallbackRecord;
import app.dispatch2.PendingRequest;
import app.dispatch2.PendingRequestTask;
import app.dispatch2.RequestAbortAction;
import app.dispatch2.RequestImpl;
import app.dispatch2.BooleanFieldSetter;
import app.dispatch2.RequestOptionsImpl;
import app.dispatch2.ResumeHandler;
import app.dispatch2.AsyncHandler;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RenbezaClient;
import app.dispatch2.DispatchTask5;
import app.dispatch2.Dispatcher;
import app.dispatch2.ClientRegistry;
import app.dispatch2.AwaitableAction;
import app.dispatch2.LogSink;
import app.dispatch2.TrackedHandler;
import app.dispatch2.ActionConfig;

import app.bundle.BundleHelper;
import app.ipc.MessageKey;
import app.ipc.Version;
import app.ipc.DirectedOffset;
import app.ipc.ConfigOptions;
import app.ipc.LooperThread;
import app.ipc.MessengerClient;
import text.format.Mandatory;
import text.format.Option;
import text.format.OptionList;
import text.format.QuotedText;
import app.transaction.TransactionMarshaller;
import app.transaction.TransactionOptions;
import app.transaction2.Pinger;
import app.transaction2.ClientConnection;
import app.transaction2.PingRequest;
import app.transaction2.ConnectionResultHandler;
import app.transaction2.RequestBuilder;
import app.transaction2.ReplyHandler;
import app.transaction2.ConnectionCheck;
import app.transaction2.ClientSession;
import app.connect.ServiceConnector;
import app.holder.StateHolder;
import app.action.FailureHandler2;
import app.logging.RenbezaLog;
import app.logging.OutputFormatter;
import app.logging.FailureFormatter;
import app.logging.ListFormatter;
import app.logging.TaggedLogger;
import app.logging.JsonFileLogger;
import logging.ExtendedLogger;
import logging2.LogMessage;
import client.internal.DispatchFunction;
import client.internal.Disposable;
import client.internal.NullEntry;
import client.internal.DeferredTask;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.Triple;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import runtime.Objects2;
import app.context.ActionContextImpl;
import messaging.MessageFactory;
import format.Formatter2;
import text.Strings;
import text.BinaryFormat;

import android.app.Activity;
import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PersistableBundle;

import io.renbeza.client.Action;
import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.Entity;
import io.renbeza.client.FailureException;
import io.renbeza.client.LogOptions;
import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.ProcessingAction;
import io.renbeza.client.Request;
import io.renbeza.client.RequestState;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.BatchType;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// Lambda whose behaviour is selected by its tag
public final class TaggedLambda extends Lambda implements Function0 {
    /**
     * Selects the branch in invoke. Values 0 to 20 each have a case, and any other value falls to
     * the default branch, which expects a Thread and a JsonFileLogger as operands.
     */
    public final int tag;
    /**
     * First input of the chosen job, for example the StringBuilder for tag 0, the
     * RequestOptionsImpl for tags 4 to 8, or the MessengerClient for tag 19.
     */
    public final Object operand;
    /**
     * Second input of the chosen job, for example the OptionList for tag 0, the override map for
     * tag 1, the callback for tag 9, or the incoming Message for tag 19.
     */
    public final Object operand0;

    /**
     * Builds the tag 12 job, which extracts a byte array from a nested bundle inside the given
     * bundle, with the marshaller supplying the logger used for failures.
     */
    public TaggedLambda(TransactionMarshaller marshaller, PersistableBundle bundle, Version version) {
        super(0);
        this.tag = 12;
        this.operand = marshaller;
        this.operand0 = bundle;
    }

    /**
     * Builds the tag 9 callback dispatch. The parameter order is swapped when stored: the target
     * goes to operand and the callback to operand0, matching what case 9 reads.
     */
    public TaggedLambda(Function1 callback, Object target) {
        super(0);
        this.tag = 9;
        this.operand = target;
        this.operand0 = (Lambda) callback;
    }

    /**
     * General form used for every other tag. The caller is responsible for passing operands whose
     * runtime types match what that tag's branch casts them to.
     */
    public TaggedLambda(Object operand, Object operand0, int tag) {
        super(0);
        this.tag = tag;
        this.operand = operand;
        this.operand0 = operand0;
    }

    /**
     * Tag 20 ping handling, with operand0 as the Pinger and operand as the PingRequest. It decides
     * between dropping the ping, reporting an idle connection, sending a new ping request, or
     * restarting the pinger, and always returns Unit.
     */
    private Object handlePing() {
        Pinger pinger = (Pinger) operand0;
        ClientConnection client = pinger.session;
        PingRequest request = (PingRequest) operand;
        String pingId = request.sessionId;
        // A request that PingRequest.isCurrent rejects is ignored entirely, with nothing logged or
        // sent.
        if (PingRequest.isCurrent(request)) {
            String id = client.client.sessionId;
            // A ping stamped with a session id other than the connection's current id is logged at
            // level 5 and dropped. A null ping id skips this comparison and falls through to the
            // later checks.
            if (pingId != null && !pingId.equals(id)) {
                pinger.client.logger.logWith(5, "Ignoring ping with different id: %s != %s -> %s", id, pingId, request);
            } else if (request.sequence >= 4) {
                client.reportError(490, 70,
                        "connection idle for "
                        + TimeUnit.MINUTES.convert(System.currentTimeMillis() - request.timestamp, TimeUnit.MILLISECONDS) + "m: "
                        + (id == null ? "no id" : id), false);
            } else if (id != null && !client.hasPendingRequests()) {
                MessageKey key = DefaultPresets.pingKey;
                BundleKey keyValue = SharedKeys.anyKey;
                // The ping request is given a 5000 ms timeout, and its outcome goes through a
                // ConnectionResultHandler that wraps the failure handler and the builder.
                Long timeout = 5000L;
                FailureHandler2 handler = new FailureHandler2(pinger, request, id, 2);
                RequestBuilder builder = client.createRequest(key);
                client.sendRequest(builder, timeout, new ConnectionResultHandler(keyValue, handler, true, builder));
            } else {
                pinger.restart();
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke() {
        // Copies the fields into locals once so each branch reads them directly.
        final int tag = this.tag;
        final Object operand = this.operand;
        final Object operand0 = this.operand0;

        Unit resultUnit = Unit.INSTANCE;

        switch (tag) {
            case 0: {
                // Tag 0 flushes buffered text. An empty builder adds nothing.
                StringBuilder builder = (StringBuilder) operand;
                if (builder.length() > 0) {
                    // The buffered text becomes one QuotedText marked mandatory and is appended to
                    // the option list in operand0.
                    QuotedText text = new QuotedText(builder.toString(),
                            new Option[] { Mandatory.MANDATORY });
                    ((OptionList) operand0).items.add(text);
                    // Clearing the builder after appending ensures the same text is not appended
                    // again by the next flush.
                    builder.setLength(0);
                }
                return resultUnit;
            }

            case 1: {
                // Tag 1 builds a class-to-formatter map. LinkedHashMap keeps registration order,
                // so entries appear as registered.
                Map<Class<?>, Object> formatters = new LinkedHashMap<>();

                // The output formatter depends on the log options of the configuration held by
                // operand.
                LogOptions logOptions = ((RenbezaLog) operand).config.options.getLogOptions();
                OutputType outputType;
                OutputFormatter formatter;
                // A formatter is created only when both the log options and their output type are
                // non-null. Otherwise it stays null, and the failure formatter receives null.
                if (logOptions != null && (outputType = logOptions.getOutputType()) != null) {
                    formatter = new OutputFormatter(outputType);
                } else {
                    formatter = null;
                }

                formatters.put(FailureException.class, new FailureFormatter(formatter));
                // Primitive array formatters are always registered
                formatters.put(byte[].class, new ListFormatter(DispatchFunction.BYTES_HOLDER));
                formatters.put(int[].class, new ListFormatter(DispatchFunction.INT_HOLDER));
                formatters.put(char[].class, new ListFormatter(DispatchFunction.CHAR_HOLDER));
                // Output values get a formatter entry only when an output type was configured,
                // unlike the always-present failure and array entries.
                if (formatter != null) {
                    formatters.put(Output.class, formatter);
                }

                // A non-null override map is merged into a copy of the defaults, so an override
                // for an already-registered class replaces that entry while keeping its position.
                // A class new to the map is appended at the end. The overrides map itself is not
                // modified.
                Map<Class<?>, Object> overrides = (Map<Class<?>, Object>) operand0;
                if (overrides != null) {
                    Map<Class<?>, Object> merged = new LinkedHashMap<>(formatters);
                    merged.putAll(overrides);
                    formatters = merged;
                }
                return formatters;
            }

            case 2: {
                ActionConfig config = (ActionConfig) operand0;
                // Tag 2 builds default values per message key from the Pair array in operand. A
                // later pair with the same key overwrites an earlier one.
                Map<MessageKey, Object> defaults = new LinkedHashMap<>();
                for (Pair entry : (Pair[]) operand) {
                    defaults.put((MessageKey) entry.getFirst(), entry.getSecond());
                }

                Class<?> actionType = config.actionType;
                int typeId = config.typeId;

                // For processing action types, the two processing keys, narrowed to this config's
                // typeId, are forced to FALSE. Because this runs after the loop, it also overrides
                // any pair that named those keys.
                if (ProcessingAction.class.isAssignableFrom(actionType)) {
                    MessageKey id = MessageKey.withMinor(DefaultPresets.processingKey, typeId);
                    defaults.put(id, Boolean.FALSE);
                    defaults.put(MessageKey.withMinor(DefaultPresets.processingExtraKey, typeId), Boolean.FALSE);
                }

                return defaults;
            }

            case 3: {
                // Tag 3 cancels a pending request's scheduled work, with operand as the
                // PendingRequest and operand0 as the registry that performs the cancel.
                PendingRequest request = (PendingRequest) operand;
                ClientRegistry canceller = (ClientRegistry) operand0;
                DeferredTask running = request.listener;
                // active is computed before the listener is cleared. It is true only when a
                // listener was scheduled and the request was not yet disposed, and it is passed on
                // to cancel.
                boolean active = running != null && !request.disposed;
                // The scheduled listener is removed from the main-thread handler using the
                // listener as the token, so it cannot fire after cancellation.
                if (running != null) {
                    request.listener = null;
                    ((TrackedHandler) MainThread.handlerHolder.getValue()).removeCallbacksAndMessages(running);
                }
                Function3 pendingTimeout = request.completion;
                // Each field is nulled before use, so a repeated invoke finds nothing to remove or
                // cancel and does no work.
                if (pendingTimeout != null) {
                    request.completion = null;
                    canceller.cancel(pendingTimeout, active);
                }
                return resultUnit;
            }

            // Tags 4, 5 and 8 each write one request option directly from operand0.
            case 4:
                ((RequestOptionsImpl) operand).setActivityToResume((ComponentName) operand0);
                return resultUnit;

            case 5:
                ((RequestOptionsImpl) operand).setDefaultLocale((Locale) operand0);
                return resultUnit;

            case 6: {
                RequestOptionsImpl options = (RequestOptionsImpl) operand;
                ClientCompatibility compatibility = (ClientCompatibility) operand0;

                // A null compatibility is stored as null, which leaves room for case 11 to fill it
                // in from client options and then FULL.
                ClientCompatibility coerced = compatibility;

                if (coerced != null) {
                    // Coerce to at least PARTIAL
                    coerced = (ClientCompatibility) BundleHelper.coerceAtLeast(compatibility,
                            ClientCompatibility.PARTIAL);
                }

                options.setCompatibility(coerced);
                return resultUnit;
            }

            case 7: {
                RequestOptionsImpl options = (RequestOptionsImpl) operand;
                // Reads the current bundle before replacing it so the shared state can be reset
                // when the bundle changes.
                PersistableBundle previous = options.getPosData();
                PersistableBundle bundle = (PersistableBundle) operand0;

                // A different bundle resets the pending value
                if (previous != bundle) {
                    options.setSharedState(null);
                }

                options.setPosData(bundle);
                return resultUnit;
            }

            case 8:
                ((RequestOptionsImpl) operand).setToken((String) operand0);
                return resultUnit;

            // Tag 9 dispatches the callback in operand0 against the target in operand. It either
            // runs the callback on a newly started thread or runs it inline and records timing and
            // errors.
            case 9: {
                Lambda callback = (Lambda) operand0;
                Object target = this.operand;
                // A null target does nothing and returns Unit.
                if (target != null) {
                    try {
                        Integer id = Dispatcher.getCurrentId();
                        // Dispatching needs a current callback id. Without one, the thrown
                        // IllegalStateException is caught by the outer catch below, logged at
                        // level 6, and not rethrown.
                        if (id == null) {
                            throw new IllegalStateException("!callback");
                        }

                        int callbackId = id;
                        String idText = CallbackIdFormatter.formatter.format(id, true);
                        Handler handler = Dispatcher.getCurrentHandler();
                        boolean onLooper = Dispatcher.isOnLooper(handler);
                        boolean offLooper = !onLooper;
                        AsyncHandler asyncHandler;
                        if (handler instanceof AsyncHandler) {
                            asyncHandler = (AsyncHandler) handler;
                        } else {
                            asyncHandler = null;
                        }

                        RequestImpl request;
                        if (target instanceof RequestImpl) {
                            request = (RequestImpl) target;
                        } else {
                            request = null;
                        }

                        // Without an async handler, or with thread naming, run on a dedicated thread
                        if (asyncHandler == null || asyncHandler.getThreadNaming()) {
                            String threadId;
                            // The thread id is the callback id alone, or the id joined to the
                            // request info for requests. For example, id 7 and info "abc" give
                            // "7-abc".
                            if (request == null) {
                                threadId = String.valueOf(callbackId);
                            } else {
                                threadId = callbackId + "-" + request.info;
                            }

                            String name;
                            // Falls back to the default thread name when there is no async handler
                            // or it has no name.
                            if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                                name = "renbeza-thread";
                            }

                            // A trailing ! marks a thread started from off the looper, for example
                            // renbeza-thread!.
                            Formatter2.startThread(threadId, name.concat(!onLooper ? "!" : ""),
                                    new DispatchTask5(target, request, callbackId, offLooper, asyncHandler, idText,
                                            (Function1) callback));
                            // Returns without running the callback here. DispatchTask5 receives
                            // the target, request, id and looper flag and runs the callback on the
                            // started thread.
                            return resultUnit;
                        }

                        Disposable disposable;
                        if (target instanceof LogSink) {
                            disposable = (LogSink) target;
                        } else {
                            disposable = null;
                        }

                        // A disposed log sink target is never called. The refusal is logged at
                        // level 5 with an IllegalStateException naming the id and target, then
                        // Unit is returned.
                        if (disposable != null && disposable.getDisposed()) {
                            TaggedLogger log = Dispatcher.getActiveLogger();
                            if (log == null) {
                                return resultUnit;
                            }
                            ExtendedLogger logger = log.logger;
                            if (logger.isEnabled(5)) {
                                String msg = "!dispatch: " + idText + " ~ " + target;
                                LogMessage message = logger.errorWith(new IllegalStateException(msg),
                                        "Cannot dispatch, disposed: %s ~ %s", idText, target);
                                if (message != null) {
                                    log.withSpan(logger.getTagName(), 5, message);
                                    return resultUnit;
                                }
                                if (message != null) {
                                    log.logAt(5, message, logger.getTagName());
                                    return resultUnit;
                                }
                            }
                            return resultUnit;
                        }

                        // While the callback runs, its id stays in the request's callback deque.
                        // The finally block removes it whether the callback succeeds or throws.
                        if (request != null) {
                            ConcurrentLinkedDeque callbacks = request.callbacks;
                            if (callbacks != null) {
                                callbacks.add(id);
                            }
                        }

                        // Start time of the run, stored in the record built in the finally block.
                        long start = System.currentTimeMillis();
                        try {
                            try {
                                ((Function1) callback).invoke(target);
                            } catch (Throwable cause) {
                                // A callback exception is not thrown here. It is stored as pending
                                // state with the suppressed flag false, and the finally block
                                // takes it back out.
                                Dispatcher.setPendingState(new Pair(cause, Boolean.FALSE));
                            }
                        } finally {
                            // Whatever pending state is taken supplies the throwable and
                            // suppressed flag for the record and for raiseSuppressed, so a failure
                            // is reported after the timing is recorded.
                            Pair state = Dispatcher.takePendingState();
                            Throwable pending = (Throwable) state.getFirst();
                            boolean suppressed = (Boolean) state.getSecond();
                            // The record tags this run as "exec" with the id, start time,
                            // client-resumed flag, looper flag and any pending throwable. It goes
                            // to the request's exec phase when there is a request, and always to
                            // the handler's exec stats.
                            CallbackRecord record = new CallbackRecord(callbackId, start, "exec",
                                    Dispatcher.isClientResumed(), offLooper, pending);
                            if (request != null) {
                                request.execPhase.record(record);
                                request.callbacks.remove(id);
                            }
                            asyncHandler.getExecStats().record(record);
                            Dispatcher.raiseSuppressed(callbackId, pending, suppressed);
                        }
                        return resultUnit;
                    } catch (Throwable cause) {
                        TaggedLogger log = Dispatcher.getActiveLogger();
                        if (log != null) {
                            log.logFull(6, cause, "Suppressed %s callback exception: %s -> %s", Entity.POS,
                                    CallbackIdFormatter.describe(null), target);
                        }
                    }
                }

                return resultUnit;
            }

            case 10: {
                // Tag 10 wakes a waiter on an awaitable action.
                AwaitableAction action = (AwaitableAction) operand;
                // On failure, the shared boolean in operand0 is cleared before the signal, so a
                // waiter that wakes up reads the updated flag. Without a failure, the flag keeps
                // its previous value.
                if (action.getDidFail$renbeza_client_release()) {
                    ((Ref.BooleanRef) operand0).element = false;
                }
                // The signal is sent in both cases, so the waiter is released whether or not the
                // action failed.
                action.getCond$renbeza_client_release().signal();
                return resultUnit;
            }

            case 11: {
                // Tag 11 primes a request's options and tries to start processing. It returns true
                // only when the session accepted the request and its state became PROCESSING, and
                // false on every failure, abort or deferral path.
                RequestDispatcher executor = (RequestDispatcher) operand;
                Request request = (Request) operand0;
                TaggedLogger log = executor.log;
                RenbezaClient client = executor.client;
                // A non-null failure from createRequestFailure skips priming entirely, and the
                // else branch at the end dispatches a failure task.
                FailureImpl failure = RequestDispatcher.createRequestFailure(executor, request, 0, 14);

                Function0 function;
                boolean processing;
                if (failure == null) {
                    RequestImpl requestImpl = (RequestImpl) request;
                    request = requestImpl;
                    // Option priming applies only to requests that are not chunked and have no
                    // callback code. Other requests go straight to the session start below.
                    if (!requestImpl.getChunked() && requestImpl.callbackCode == null) {
                        ClientOptions clientOptions = client.options;
                        RequestOptionsImpl options = requestImpl.getOptions();
                        // When the request's client options hold an onError function, it is given
                        // the options before any defaults are filled in, so values it sets take
                        // precedence over the defaults below.
                        Function1 configure = requestImpl.clientOptions.onError;
                        if (configure != null) {
                            configure.invoke(options);
                        }

                        // The activity to resume is chosen in order from the request options, then
                        // the client options, then the tracked current activity. If none of these
                        // yields one, the value stays null.
                        ComponentName activityToResume = options.getActivityToResume();
                        if (activityToResume == null) {
                            activityToResume = clientOptions.getActivityToResume();
                            if (activityToResume == null) {
                                // In cases where both client options and request options do not have an activity set explicitly
                                // we check for an available activity
                                Activity activity = client.getClientManager().getTrackedActivity().getCurrentActivity();
                                if (activity != null) {
                                    activityToResume = activity.getComponentName();
                                } else {
                                    activityToResume = null;
                                }

                                // Only when the fallback to the tracked activity is used, whether
                                // one was found is passed to checkLocked together with a
                                // BooleanFieldSetter.
                                Boolean resolved = activityToResume != null;
                                options.checkLocked(0, resolved, options.getSharedFlag(),
                                        new BooleanFieldSetter(options, resolved, 1));
                            }
                        }

                        options.setActivityToResume(activityToResume);

                        // A missing token is derived from the numeric request code, so code 42
                        // becomes token "42". If both are null, the token stays null.
                        if (options.getToken() == null) {
                            Long requestCode = requestImpl.requestCode;
                            if (requestCode != null) {
                                options.setToken(requestCode.toString());
                            }
                        }

                        // The resumed deadline is inherited from the client options only when the
                        // request left it unset.
                        if (options.getResumedDeadline() == null) {
                            options.setResumedDeadline(clientOptions.getResumedDeadline());
                        }

                        Action requestAction = requestImpl.config.action;
                        ProcessingAction processingAction = requestAction instanceof ProcessingAction ? (ProcessingAction) requestAction : null;
                        Boolean processingUpdates;
                        // Processing updates are kept, or defaulted from the action, only for
                        // plain processing actions. Awaitable, suspend and non-processing actions
                        // always have the option cleared to null.
                        if (processingAction != null && !(processingAction instanceof AwaitableAction) && !(processingAction instanceof SuspendAction)) {
                            if (options.getProcessingUpdates() == null) {
                                processingUpdates = processingAction.getProcessingUpdates();
                                options.setProcessingUpdates(processingUpdates);
                            }
                        } else {
                            processingUpdates = null;
                            options.setProcessingUpdates(processingUpdates);
                        }

                        // Compatibility is resolved from the request, then the client options, and
                        // finally FULL, so it is never null after these two steps.
                        if (options.getCompatibility() == null) {
                            options.setCompatibility(clientOptions.getCompatibility());
                        }

                        if (options.getCompatibility() == null) {
                            options.setCompatibility(ClientCompatibility.FULL);
                        }

                        Long timeout;

                        // The switch-back timeout is used only when the request is
                        // background-blocked. Otherwise it is cleared, even if it had been set.
                        if (requestImpl.isBackgroundBlocked(false)) {
                            if (options.getSwitchBackTimeout() == null) {
                                timeout = clientOptions.getSwitchBackTimeout();
                                options.setSwitchBackTimeout(timeout);
                            }
                        } else {
                            timeout = null;
                            options.setSwitchBackTimeout(timeout);
                        }

                        // The lock level is set only after every default above has been written.
                        options.setLockLevel(1, false);
                        if (log != null) {
                            ExtendedLogger logger = log.logger;
                            if (logger.isEnabled(3)) {
                                LogMessage message = logger.warnWith("Request options primed: %s -> %s", options, request);
                                if (message != null) {
                                    log.withSpan(logger.getTagName(), 3, message);
                                } else if (message != null) {
                                    log.logAt(3, message, logger.getTagName());
                                }
                            }
                        }

                        // A request disposed during priming stops here and returns false, with
                        // nothing dispatched.
                        if (requestImpl.getDisposed()) {
                            return false;
                        }

                        RequestOptionsImpl primed = requestImpl.getOptions();
                        ClientCompatibility compatibility = primed.getCompatibility();
                        FailureImpl unsupported;
                        // Under FULL compatibility, the primed options are checked against the
                        // request's capabilities. A null compatibility falls back to the client's
                        // setting for this check.
                        if ((compatibility == null ? client.options.getCompatibility() : compatibility)
                                == ClientCompatibility.FULL) {
                            unsupported = executor.logUnsupportedOptions(primed, requestImpl.getCapabilities());
                        } else {
                            unsupported = null;
                        }

                        // Unsupported options abort the request. A RequestAbortAction is
                        // dispatched with code 110, and false is returned.
                        if (unsupported != null) {
                            function = new RequestAbortAction(executor, requestImpl, unsupported, 4);
                            executor.dispatch(request, 110, function);
                            return false;
                        }
                    }

                    ClientSession session = executor.getTimers();
                    ResumeHandler resumeHandler = new ResumeHandler(executor, requestImpl);
                    AtomicBoolean done = new AtomicBoolean();
                    ReplyHandler replyHandler = new ReplyHandler(done, resumeHandler);
                    // The session runs the ConnectionCheck when ready. If it accepts, the state
                    // becomes PROCESSING with an optional switch-back handler for
                    // background-blocked requests, processedAt is set from the update's start
                    // time, and the start is logged at level 4.
                    if (session.handle.runWhenReady(false, new ConnectionCheck(replyHandler, requestImpl, session, 0))) {
                        ResumeHandler switchBackHandler = requestImpl.isBackgroundBlocked(false) ? new ResumeHandler(requestImpl, executor) : null;
                        long time = RequestDispatcher.updateState(executor, requestImpl, RequestState.PROCESSING,
                                null, switchBackHandler, null, 20).startedAt;
                        requestImpl.processedAt = new Date(time);
                        if (log != null) {
                            ExtendedLogger logger = log.logger;
                            if (logger.isEnabled(4)) {
                                LogMessage message = logger.warnWith("Request processing: %s", requestImpl);
                                if (message != null) {
                                    log.withSpan(logger.getTagName(), 4, message);
                                } else if (message != null) {
                                    log.logAt(4, message, logger.getTagName());
                                }
                            }
                        }
                        processing = true;
                    } else {
                        // When the session declines, the state becomes NOT_PROCESSED and
                        // processedAt is still set. Only non-chunked requests get a
                        // PendingRequestTask dispatched with code 350.
                        long time = RequestDispatcher.updateState(executor, requestImpl, RequestState.NOT_PROCESSED, null, null, null, 0).startedAt;
                        requestImpl.processedAt = new Date(time);
                        if (!requestImpl.getChunked()) {
                            executor.dispatch(requestImpl, 350, new PendingRequestTask(executor, requestImpl, 2));
                        }
                        processing = false;
                    }
                } else {
                    // The failure path hands the failure to a task dispatched with code 110 and
                    // returns false.
                    function = new RequestTask(executor, request, failure, 7);
                    executor.dispatch(request, 110, function);
                    processing = false;
                }
                return processing;
            }

            case 12: {
                // Tag 12 reads the nested bundle stored under the name key in operand0. A missing
                // or empty nested bundle returns null.
                TransactionMarshaller marshaller = (TransactionMarshaller) operand;
                PersistableBundle bundle = (PersistableBundle) BundleHelper.getValue((PersistableBundle) operand0,
                        PlatformKeys.nameKey);
                ExtendedLogger logger = (ExtendedLogger) marshaller.secondary;
                if (bundle != null && !bundle.isEmpty()) {
                    try {
                        // Returns the bytes stored under the bytes key. If reading them throws,
                        // the error is logged at level 6 when the marshaller has a logger, and
                        // null is returned.
                        return (byte[]) BundleHelper.getValue(bundle, ByteArrayKeys.bytesKey);
                    } catch (Throwable cause) {
                        if (logger != null) {
                            logger.logFull(6, cause,
                                    "__36e1917b436a38ed97895f70c6558f36b8e0eab23f2bf2ccf9cc042047a3d37e__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                    bundle, cause);
                        }
                    }
                }
                return null;
            }

            // Tags 13 to 16 each write one transaction option field directly from operand0.
            case 13:
                ((TransactionOptions) operand).amountIsoCodes = (Boolean) operand0;
                return resultUnit;

            case 14:
                ((TransactionOptions) operand).batchType = (BatchType) operand0;
                return resultUnit;

            case 15:
                ((TransactionOptions) operand).cardHolderLocale = (Locale) operand0;
                return resultUnit;

            case 16:
                ((TransactionOptions) operand).receipt = (Tier) operand0;
                return resultUnit;

            // Tag 17 returns failConnection's result, passing a description built by the service
            // connector in operand0.
            case 17:
                return ((StateHolder) operand).failConnection(null, null,
                        ((ServiceConnector) operand0).describe("__b2364155cd9ad0b1cc58550c0ef2959a939120bbc5bdb8dd360bdcd694efb0ab__", true));

            case 18: {
                LooperThread thread = (LooperThread) operand;
                // The thread's own run is executed first. The messenger client is marked closed
                // only after it returns.
                LooperThread.runSuper(thread);
                MessengerClient target = (MessengerClient) operand0;
                ExtendedLogger logger = target.logger;
                int level;
                // An exit is logged at level 2 when the client is already closed or dead, and at
                // level 6 otherwise.
                if (target.isClosedOrDead()) {
                    level = 2;
                } else {
                    level = 6;
                }
                if (logger != null && logger.isEnabled(level)) {
                    LogMessage message = logger.warnWith(
                            "__9d2a2c948cf171b6af215912d650e8df5505de4281f72659446d81eb2c1e44e8__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                            thread, target);
                    if (message != null) {
                        logger.withSpan(logger.getTagName(), level, message);
                    } else if (message != null) {
                        logger.logAt(level, message, logger.getTagName());
                    }
                }
                target.markClosed();
                return resultUnit;
            }

            // Tag 19 decodes an incoming Message into an ActionContext: a version, key bundles, a
            // message key and a signed offset. It validates the result, then routes replies with a
            // negative offset to a registered callback and passes everything else to
            // target.onShutdown.
            case 19: {
                MessengerClient target = (MessengerClient) operand;
                MessageFactory host = target.factory;
                StateHolder cache = target.cache;
                ExtendedLogger logger = target.logger;
                Message msg = (Message) operand0;
                ExtendedLogger hostLogger = host.logger;

                Messenger replyTo = msg.replyTo;
                int flags;
                // Status flags build up while decoding: 1 for no reply messenger, 0x10 for a key
                // that failed to read, 4 for a missing default-key bundle, and 2 when no bundles
                // were parsed. host.validate receives these flags.
                if (replyTo == null) {
                    hostLogger.logWith(6, "__9c31e7b5fd1891e6cc22f5af55b00081432f666d371d56600af9d32105cb7ea5__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                            msg, host);
                    flags = 1;
                } else {
                    flags = 0;
                }

                int arg1 = msg.arg1;
                // arg1 packs two 16-bit halves. For example, 0x00020005 gives major 2 and a low
                // half of 5, which becomes the short passed to Version.
                int major = arg1 >>> 16;
                Version version = new Version((short) arg1, major);
                Map<BundleKey, PersistableBundle> data = new LinkedHashMap<>();
                Unit parsed;
                // Bundles are read only when major is at least 1 (and ActionContext.ACTIVE is
                // non-null). A major of 0 skips reading and sets flag 2 below.
                if ((major >= 1 ? ActionContext.ACTIVE : null) != null) {
                    for (BundleKey key : (Set<BundleKey>) KeyGroup.allKeys) {
                        try {
                            String name = key.name;
                            PersistableBundle bundle = null;
                            // peekData is checked first, and the class loader is set before
                            // getParcelable so stored PersistableBundles can be read back. Values
                            // that are not non-empty PersistableBundles are skipped.
                            if (msg.peekData() != null) {
                                Bundle msgData = msg.getData();
                                msgData.setClassLoader(MessageFactory.class.getClassLoader());
                                Parcelable parcelable = msgData.getParcelable(name);
                                if (parcelable instanceof PersistableBundle
                                        && ((PersistableBundle) parcelable).size() > 0) {
                                    bundle = (PersistableBundle) parcelable;
                                }
                            }

                            if (bundle == null) {
                                continue;
                            }

                            if (!bundle.isEmpty()) {
                                data.put(key, bundle);
                            }
                        } catch (Exception cause) {
                            hostLogger.logFull(6, cause,
                                    "__2ecd8a6c9f9877214121c1ff03b9126847b968a2aef672d7a01bff5134b4d971__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                    key, msg);
                            // A failure on one key is logged and flagged, but the loop continues
                            // with the remaining keys.
                            flags |= 0x10;
                        }
                    }

                    if (data.get(KeyGroup.defaultKey) == null) {
                        flags |= 4;
                    }

                    parsed = Unit.INSTANCE;
                } else {
                    parsed = null;
                }

                if (parsed == null) {
                    hostLogger.logWith(6, "__fa63a3da231a7a5e800f163517b07dddba3808efc11ed8a714ac7aee0a159523__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                            version, msg);
                    flags |= 2;
                }

                int what = msg.what;
                // what packs the key: the bits above the low byte form the first part and the low
                // byte the second. For example, 0x0123 gives 0x01 and 0x23, and 0x01FF gives 1 and
                // (byte)0xFF, which is -1.
                MessageKey messageKey = new MessageKey(what >>> 8, (byte) what);
                // The sign of arg2 carries direction and its magnitude the offset, so -5 gives
                // offset 5 marked negative. Math.abs leaves Integer.MIN_VALUE unchanged, so that
                // value stays negative.
                int offset = Math.abs(msg.arg2);
                boolean negative = msg.arg2 < 0;
                DirectedOffset directedOffset = new DirectedOffset(offset, negative);
                String source = replyTo == null ? "msg" : "remote";
                int status = host.validate(version, data, flags);
                ConfigOptions config = host.resolveNames(messageKey);
                ActionContext context = new ActionContextImpl(status, version, source, null, messageKey,
                        directedOffset, config, data, replyTo);

                boolean rejected;
                if (status != 0) {
                    // A status with bit 1 or bit 4 set is fatal: it is logged as five binary
                    // digits and processing stops. For example, status 6 prints "00110" and
                    // returns, while status 2 prints "00010" and continues as rejected.
                    boolean fatal = (status != 0 && (status & 1) == 1) || (status != 0 && (status & 4) == 4);
                    String kind = fatal ? "__ceb3fdc789798a5356761ff34b69108e__"
                            : "__0ce5463b655f4c6200b39c3ee44ae4d8__";
                    if (logger != null) {
                        logger.logWith(6, "__2a84686a44fdc9a1072d7dcbcb6b5866bab8c6368a0a118f87067912033a63c6__%s__73e8d0650560b63fc6af7a96d1aeb3d2__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                kind, Strings.join("", BinaryFormat.padStart(Integer.toBinaryString(status), 5, '0')), msg);
                    }
                    if (fatal) {
                        return resultUnit;
                    }
                    rejected = true;
                } else {
                    rejected = false;
                }

                long currentTime = System.currentTimeMillis();
                // The client's start time is refreshed for every message except those whose config
                // is tagged.
                if (config == null || !config.tagged) {
                    target.startTime = currentTime;
                }

                BaseBundle persistableBundle = context.getBundle();
                boolean dataPresent = persistableBundle != null && persistableBundle.size() > 0;
                // The cache records this offset and reports the previous entry's time and value. A
                // time of 0 means nothing was cached.
                Pair cachedValue = cache.putCachedValue(directedOffset, dataPresent);
                long cachedTime = ((Number) cachedValue.getFirst()).longValue();
                Object cachedObject = cachedValue.getSecond();
                boolean hasCached = cachedTime != 0L;

                int level;
                // Level 6 applies when the message was rejected, or when a cached entry whose
                // value is not TRUE meets present data. Level 5 applies when either a cached entry
                // or data is present, and level 3 applies otherwise.
                if (rejected || hasCached && !Objects2.equal(cachedObject, Boolean.TRUE) && dataPresent) {
                    level = 6;
                } else if (hasCached || dataPresent) {
                    level = 5;
                } else {
                    level = 3;
                }

                // Verbose logging follows config.enabled when a config exists. Without one, it is
                // on only when debugging is enabled or the message was rejected.
                boolean verbose;
                if (config != null) {
                    verbose = config.enabled;
                } else if (!target.options.debugEnabled && !rejected) {
                    verbose = false;
                } else {
                    verbose = true;
                }

                // A negative offset marks a reply to a registered messenger
                if (negative) {
                    StateHolder registry = target.binderRegistry;
                    // The pending registration for this reply messenger and offset is removed, so
                    // a second reply with the same offset finds no callback. elapsed is the time
                    // in milliseconds since registration, or null when no timestamp was kept.
                    NullEntry entry = registry.removePending(replyTo, directedOffset);
                    Triple registration = (Triple) entry.value;
                    Function3 callback;
                    if (registration != null) {
                        callback = (Function3) registration.getFirst();
                    } else {
                        callback = null;
                    }
                    Long startTime = entry.timestamp;
                    boolean isMapped = new NullEntry(startTime, callback).hasTimestamp();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    Long elapsed;
                    if (startTime != null) {
                        elapsed = unit.convert(System.currentTimeMillis() - startTime, unit);
                    } else {
                        elapsed = null;
                    }
                    String fallback = "__d317f45ff4626baa1f6923436cb6c812__";

                    // A matched reply with a callback is logged and then handed to that callback
                    // with the target and context. It returns without reaching onShutdown.
                    if (isMapped && callback != null) {
                        if (logger != null && logger.isEnabled(level)) {
                            LogMessage message;
                            if (verbose) {
                                if (hasCached) {
                                    String name;
                                    if (config == null || (name = config.name) == null) {
                                        name = "__d317f45ff4626baa1f6923436cb6c812__";
                                    }
                                    message = logger.warnWith("__4118c5acdf61c127428a83927d651a90__%s__88dc45f5609357bbf1f669006f6a73b3__%d__acaf6086b42dec8b0b5162afedf3e710__%s__d51bc9af84d8fe561f7290e8562e246e__%d__dc3d2d58d6176d83ef7efe6cbb2434eb__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s__1c004d06630578e7349964ccccdcfdba__%s",
                                            name, currentTime - cachedTime, elapsed, directedOffset, cache, context, msg);
                                } else {
                                    if (config != null) {
                                        String name = config.name;
                                        if (name != null) {
                                            fallback = name;
                                        }
                                    }
                                    message = logger.warnWith("__4118c5acdf61c127428a83927d651a90__%s__88dc45f5609357bbf1f669006f6a73b3__%d__bb76b7d13e356b95e1a44fc4958e8159__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                            fallback, elapsed, context, msg);
                                }
                            } else if (hasCached) {
                                String name;
                                if (config == null || (name = config.name) == null) {
                                    name = "__d317f45ff4626baa1f6923436cb6c812__";
                                }
                                message = logger.warnWith("__4118c5acdf61c127428a83927d651a90__%s__88dc45f5609357bbf1f669006f6a73b3__%d__acaf6086b42dec8b0b5162afedf3e710__%s__d51bc9af84d8fe561f7290e8562e246e__%d__dc3d2d58d6176d83ef7efe6cbb2434eb__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                        name, currentTime - cachedTime, elapsed, directedOffset, cache, context);
                            } else {
                                if (config != null) {
                                    String name = config.name;
                                    if (name != null) {
                                        fallback = name;
                                    }
                                }
                                message = logger.warnWith("__4118c5acdf61c127428a83927d651a90__%s__88dc45f5609357bbf1f669006f6a73b3__%d__bb76b7d13e356b95e1a44fc4958e8159__%s",
                                        fallback, elapsed, context);
                            }

                            if (message != null) {
                                logger.withSpan(logger.getTagName(), level, message);
                            } else if (message != null) {
                                logger.logAt(level, message, logger.getTagName());
                            }
                        }
                        callback.invoke(target, context, null);
                        return resultUnit;
                    }

                    // For an unmatched reply, a quiet config lowers any non-error level to 2,
                    // while level 6 is kept.
                    if (level != 6 && config != null && config.quiet) {
                        level = 2;
                    }

                    if (logger != null && logger.isEnabled(level)) {
                        LogMessage message;
                        if (verbose) {
                            if (hasCached) {
                                String name;
                                if (config == null || (name = config.name) == null) {
                                    name = "__d317f45ff4626baa1f6923436cb6c812__";
                                }
                                message = logger.warnWith("__4b0f77cca9d0d74019a321b53fb97af4__%s__706934f22bb69837bf710d9aa9082a34__%s__d51bc9af84d8fe561f7290e8562e246e__%d__dc3d2d58d6176d83ef7efe6cbb2434eb__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s__1c004d06630578e7349964ccccdcfdba__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                        name, directedOffset, currentTime - cachedTime, cache, context, msg, isMapped);
                            } else {
                                if (config != null) {
                                    String name = config.name;
                                    if (name != null) {
                                        fallback = name;
                                    }
                                }
                                message = logger.warnWith("__4b0f77cca9d0d74019a321b53fb97af4__%s__1c004d06630578e7349964ccccdcfdba__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s__1c004d06630578e7349964ccccdcfdba__%s",
                                        fallback, context, msg, isMapped);
                            }
                        } else if (hasCached) {
                            if (config != null) {
                                String name = config.name;
                                if (name != null) {
                                    fallback = name;
                                }
                            }
                            message = logger.warnWith("__4b0f77cca9d0d74019a321b53fb97af4__%s__706934f22bb69837bf710d9aa9082a34__%s__d51bc9af84d8fe561f7290e8562e246e__%d__dc3d2d58d6176d83ef7efe6cbb2434eb__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                    fallback, directedOffset, currentTime - cachedTime, cache, context);
                        } else {
                            if (config != null) {
                                String name = config.name;
                                if (name != null) {
                                    fallback = name;
                                }
                            }
                            message = logger.warnWith("__4b0f77cca9d0d74019a321b53fb97af4__%s__1c004d06630578e7349964ccccdcfdba__%s",
                                    fallback, context);
                        }

                        if (message != null) {
                            logger.withSpan(logger.getTagName(), level, message);
                        } else if (message != null) {
                            logger.logAt(level, message, logger.getTagName());
                        }
                    }

                    // An unmatched reply below level 6 ends after its log line. At level 6, the
                    // level is set to Integer.MIN_VALUE and the message falls through to the final
                    // log block and onShutdown.
                    if (level != 6) {
                        return resultUnit;
                    }

                    if (logger != null) {
                        logger.getNameTable();
                    }
                    level = Integer.MIN_VALUE;
                }

                // Positive-offset messages, and unmatched replies at error level, are logged here
                // and then passed to target.onShutdown with the target and context.
                if (logger != null && logger.isEnabled(level)) {
                    LogMessage message;
                    if (verbose) {
                        if (hasCached) {
                            message = logger.warnWith("__5b9df9492444d40b69545d4e937f80a1__%s__d51bc9af84d8fe561f7290e8562e246e__%d__dc3d2d58d6176d83ef7efe6cbb2434eb__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s__1c004d06630578e7349964ccccdcfdba__%s",
                                    directedOffset, currentTime - cachedTime, cache, context, msg);
                        } else {
                            message = logger.warnWith("__949c7016c145da5c0698ebcf9320d52b__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                    context, msg);
                        }
                    } else if (hasCached) {
                        message = logger.warnWith("__5b9df9492444d40b69545d4e937f80a1__%s__d51bc9af84d8fe561f7290e8562e246e__%d__dc3d2d58d6176d83ef7efe6cbb2434eb__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                directedOffset, currentTime - cachedTime, cache, context);
                    } else {
                        message = logger.warnWith("__949c7016c145da5c0698ebcf9320d52b__%s", context);
                    }

                    if (message != null) {
                        logger.withSpan(logger.getTagName(), level, message);
                    } else if (message != null) {
                        logger.logAt(level, message, logger.getTagName());
                    }
                }

                target.onShutdown.invoke(target, context, null);
                return resultUnit;
            }

            case 20:
                return handlePing();

            default:
                // Unknown tags describe a file log delegate as its thread name and log file path,
                // for example "FileLogDelegate[worker; /data/log.json]".
                return "FileLogDelegate[" + Formatter2.threadOf((Thread) operand).getName() + "; "
                        + ((JsonFileLogger) operand0).filePath + "]";
        }
    }
}
