/*
 * Models one request handled by a RequestDispatcher: it holds the request info, action config,
 * phase trackers and timing fields, and forwards processing to the manager, which getManager
 * requires to be set. Options come from a lazy loader that consumes initialOptions once, and the
 * creation Date is lazy too. A parent RequestCallback links it to an enclosing request, and
 * resolveResult, getChunkState, cancelChild and abortInternal all go through that link. doProcess
 * builds a per-chunk RequestImpl that shares this one's manager, options, config and phase
 * trackers. Each request records at most one abort attempt.
 */
package app.dispatch2;

import android.content.ComponentName;
import android.os.Handler;
import android.os.PersistableBundle;

import app.ipc.ChunkRange;
import app.ipc.RequestInfo;
import app.logging.DisposableLogger;
import client.internal.Disposable;
import app.logging.TaggedLogger;
import app.transaction.SupportUtils;
import client.internal.ClientSupport;
import client.internal.ServerTime;
import format.Formatter2;
import io.renbeza.client.Action;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.FailureException;
import io.renbeza.client.Handled;
import io.renbeza.client.Logger;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.ProcessingAction;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandler;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.RequestState;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import logging.LogMapper;
import logging2.LogKey;
import factory.ClientFactory;

public final class RequestImpl extends ChunkProcessor implements Request, Handled, LogMapper, Disposable {

    public static final int BASE_FLAG;
    public Date processedAt;

    public Handler handler;

    public Long duration;
    /**
     * Null until the first abortInternal finishes; after that every further abort returns false at
     * once.
     */
    public volatile Date abortAttemptedAt;

    // Lazily created date of the creation time.
    public final Object lazyOutput;

    public final RequestInfo info;

    public final ActionRunner config;

    public final Long requestCode;

    public final String requestId;

    public final ComponentName component;

    /**
     * A null value sets the flag passed to Formatter2 in the short string output.
     */
    public final ServerTime creationState;

    /**
     * Its reference is reported by getUpdated; when null, created is used instead.
     */
    public ServerTime lastState;

    /**
     * The three phase trackers are shared with every chunk copy made by doProcess and are picked
     * by name in getStateFor.
     */
    public final CallbackTracker waitPhase;

    public final CallbackTracker execPhase;

    public final CallbackTracker finishPhase;

    /**
     * When null, getManager throws and abortInternal treats the abort as refused.
     */
    public RequestDispatcher requestManager;

    public Long obtainTime;
    /**
     * Seeded from the current session at construction and refreshed whenever getCapabilities sees
     * a non-null session.
     */
    public ClientCapabilities capabilityCache;

    public ServerTime completedState;

    public Integer callbackCode;

    public ServerTime pendingState;

    /**
     * Non-null means disposed; mapOf subtracts created from it for the total time.
     */
    public volatile Long disposedAt;

    public String tag;

    public final ConcurrentLinkedDeque callbacks;

    public final ActionConfig clientOptions;

    /**
     * Milliseconds: info.timestamp when present, otherwise the construction time.
     */
    public final long created;

    public final TaggedLogger log;

    /**
     * Starts as CREATED; its final flag gates mapOf's timing entries, immutable and the background
     * check.
     */
    public volatile RequestState state;

    public final kotlin.Lazy optionsLazy;

    /**
     * Handed to the options loader, which nulls it while resolving, so a second resolve fails.
     */
    public RequestOptionsImpl initialOptions;
    public boolean optionsResolved;
    /**
     * Enclosing callback; may be replaced by updateAttempt and cleared by cancelChild.
     */
    public volatile RequestCallback parent;

    @Override
    public final RequestOptionsImpl getOptions() {
        return (RequestOptionsImpl) this.optionsLazy.getValue();
    }

    @Override
    public final boolean abort(int reason, String msg) {
        // Math.abs makes the code non-negative, so -5 aborts with code 5 and the warning check in
        // abortInternal runs; only Integer.MIN_VALUE stays negative.
        return this.abortInternal(msg, false, Math.abs(reason));
    }

    @Override
    public final Action action() {
        return this.config.action;
    }

    @Override
    public final Long getAbortAttempted() {
        // Read without the request's lock (the field is volatile): abortInternal holds that lock while it
        // waits for the dispatcher's, and the dispatcher logs requests under its own.
        Date abortDate = this.abortAttemptedAt;
        return abortDate != null ? Long.valueOf(abortDate.getTime()) : null;
    }

    /** The creation time as a Date, made on first use (lazyOutput). */
    public final Date getCreatedDate() {
        return (Date) ((kotlin.Lazy) this.lazyOutput).getValue();
    }

    @Override
    public final Action getAction() {
        return this.config.action;
    }

    @Override
    public final long getCreated() {
        return created;
    }

    @Override
    public final Integer getDispatchingCallback() {
        return Dispatcher.currentCallback();
    }

    @Override
    public final boolean getDisposed() {
        return this.disposedAt != null;
    }

    @Override
    public final Long getDuration() {
        return duration;
    }

    @Override
    public final Handler getHandler() {
        return handler;
    }

    @Override
    public final String getId() {
        return requestId;
    }

    @Override
    public final Logger getLog() {
        return log;
    }

    @Override
    public final boolean getMustRemainInBackground() {
        // Passing false means a final request never has to remain in background.
        return this.isBackgroundBlocked(false);
    }

    @Override
    public final Long getProcessed() {
        Date processed = this.processedAt;
        if (processed != null) {
            return processed.getTime();
        }
        return null;
    }

    @Override
    public final boolean getReadOnly() {
        return this.config.descriptor.inBackground;
    }

    @Override
    public final Long getRequestCode() {
        return requestCode;
    }

    @Override
    public final RequestState getState() {
        return this.state;
    }

    @Override
    public final long getUpdated() {
        ServerTime updatedState = this.lastState;
        return updatedState != null ? updatedState.reference : this.created;
    }

    @Override
    public final boolean immutable() {
        return this.state.getFinal();
    }

    @Override
    public final boolean matchesChunk(ChunkCursor cursor) {
        // Once a chunk has been attempted, this request never matches another chunk.
        return this.getProcessChunkAttempted() != null ? false : super.matchesChunk(cursor);
    }

    /**
     * Always maps id, type and state in that order; a final request adds its timing entries and
     * the entries of each tracker whose warn count is positive.
     */
    @Override
    public final Map mapOf(DisposableLogger logger, LogKey key) {
        kotlin.Pair[] pairs = new kotlin.Pair[3];
        String id = this.requestId;
        pairs[0] = new kotlin.Pair("request-id", id);
        String type = this.info.posType;
        pairs[1] = new kotlin.Pair("request-type", type);
        RequestState currentState = this.state;
        pairs[2] = new kotlin.Pair("request-state", currentState);
        LinkedHashMap result = new LinkedHashMap<>(kotlin.collections.MapsKt.mapCapacity(3));
        kotlin.collections.MapsKt.putAll(result, pairs);
        if (this.state.getFinal()) {
            result.put("request-time", this.duration);
            Long disposed = this.disposedAt;
            // Null until disposed; for example, created 1000 and disposed at 1600 gives 600.
            result.put("request-time-total", disposed != null ? Long.valueOf(disposed - created) : null);
            result.put("request-time-obtain", this.obtainTime);
            String[] kinds = ClientSupport.STATS_KINDS;

            // Reads the first three kinds; getStateFor sends any kind other than wait or exec to
            // finishPhase, and a tracker's entries can overwrite keys put earlier.
            for (int i = 0; i < 3; ++i) {
                CallbackTracker tracker = this.getStateFor(kinds[i]);
                if (tracker.warn > 0) {
                    result.putAll(tracker.mapOf(logger, key));
                }
            }
        }

        return result;
    }


    /**
     * Chunked requests are never blocked; true skips the finality check, while false also requires
     * a non-final state.
     */
    public final boolean isBackgroundBlocked(boolean requireNonFinal) {
        return this.clientOptions.mustRemainInBackground && !this.getChunked() && (requireNonFinal || !this.state.getFinal());
    }

    @Override
    public final boolean acceptsRequest(Request other) {
        // Accepts another request only once it has SUCCEEDED.
        return other.getState() == RequestState.SUCCEEDED;
    }

    @Override
    public final kotlin.Pair resolveResult(Object value, boolean requireResult) {
        // A linked parent resolves the value instead of this request.
        ChunkProcessor parentRequest = this.parent;
        return parentRequest != null ? parentRequest.resolveResult(value, requireResult) : super.resolveResult(value, requireResult);
    }

    @Override
    public final ChunkRange getChunkState() {
        RequestCallback current = this.parent;
        ChunkRange range = null;
        if (current != null) {
            ChunkRange parentRange = current.owner.range;
            if (parentRange != null) {
                range = parentRange;
            }
        }

        // Falls back to this request's own range when there is no parent or the parent's owner has
        // none.
        if (range == null) {
            range = this.info.range;
        }

        return range;
    }

    @Override
    public final RequestInfo getRequestContext() {
        return this.info;
    }

    public final void cancelChild(ChunkProcessor child) {
        RequestCallback requestState = this.parent;
        // Runs for any child: the parent link is dropped unless that parent keeps its result.
        if (requestState == null || !requestState.keepResult) {
            this.parent = null;
        }

        // Only cancelling this request itself marks the parent cancelled and passes the cancel up
        // to the parent's scope owner.
        if (kotlin.jvm.internal.Intrinsics.areEqual(child, this)) {
            this.parent = null;
            if (requestState != null) {
                requestState.cancelled = true;
                RequestImpl owner = requestState.scope;
                if (owner != null) {
                    owner.cancelChild(requestState);
                }

                requestState.scope = null;
                requestState.threadView = null;
                if (requestState.keepResult) {
                    RequestDispatcher mg = requestState.requestContext;
                    // Taken and nulled before onResponse, so a later cancel finds nothing left to
                    // deliver.
                    Object pending = requestState.resultCache;
                    requestState.requestContext = null;
                    requestState.resultCache = null;
                    if (mg != null && pending != null) {
                        requestState.onResponse(mg, pending);
                    }
                }
            }
        }

    }

    public final boolean isOlderThan(long amount, TimeUnit unit) {
        // TimeUnit.convert truncates: 90s after creation isOlderThan(1, MINUTES) is true, but at
        // 59s it is false.
        return unit.convert(System.currentTimeMillis() - this.created, TimeUnit.MILLISECONDS) >= amount;
    }

    public final boolean abortInternal(String message, boolean coerced, int code) {
        synchronized (this) {
            // Any earlier attempt, accepted or refused, blocks this one; the method holds the
            // request's monitor throughout, so a concurrent caller waits and then sees the
            // recorded attempt.
            if (this.getAbortAttempted() != null) {
                return false;
            }
            if (message == null) {
                // For example, code 7 with no message gives '7 - request aborted: ' followed by
                // the request id.
                message = code + " - request aborted: " + this.requestId;
            }
            if (code >= 0) {
                Action requestAction = this.config.action;
                if (requestAction instanceof ProcessingAction && !(requestAction instanceof RequestHandler)) {
                    this.log.logWith(5, "Abort %s client without action callback: %s -> (%d, %s)",
                            coerced ? "coerced for" : "requested by", this, code, message);
                }
            }
            RequestDispatcher manager = this.requestManager;
            FailureException exception = null;
            kotlin.Pair outcome;
            // A missing manager and a null reply from checkWithHandler both count as refused, with
            // no failure.
            if (manager == null || (outcome = manager.checkWithHandler(this, code, message, coerced)) == null) {
                outcome = new kotlin.Pair(Boolean.FALSE, null);
            }
            boolean aborted = (Boolean) outcome.getFirst();
            FailureImpl failure = (FailureImpl) outcome.getSecond();
            // A negative timestamp records an abort attempt that was not accepted.
            long attemptedAt = System.currentTimeMillis() * (aborted ? 1 : -1);
            synchronized (this) {
                this.abortAttemptedAt = new Date(attemptedAt);
            }
            if (manager != null) {
                // The parent is notified even when the abort was refused, with a null exception if
                // no failure came back; a disposed parent is skipped.
                RequestCallback current = this.parent;
                if (current != null) {
                    if (failure != null) {
                        exception = failure.asFailureException(null);
                    }
                    if (!current.getDisposed()) {
                        current.onAbort(this, exception);
                    }
                }
            }
            return aborted;
        }
    }

    public final RequestCallback updateAttempt(kotlin.jvm.functions.Function1 updateFn) {
        // A live parent is kept; otherwise updateFn gets the current one, null or disposed, and
        // its result becomes the parent.
        RequestCallback current = this.parent;
        if (current != null && !current.getDisposed()) {
            return current;
        }

        return this.parent = (RequestCallback) updateFn.invoke(current);
    }

    @Override
    public final RequestOptions options() {
        return this.getOptions();
    }

    public final CallbackTracker getStateFor(String kind) {
        if (kotlin.jvm.internal.Intrinsics.areEqual(kind, "wait")) {
            return this.waitPhase;
        } else {
            // Any other kind, including null, maps to finishPhase.
            return kotlin.jvm.internal.Intrinsics.areEqual(kind, "exec") ? this.execPhase : this.finishPhase;
        }
    }

    @Override
    public final boolean process() {
        // Throws through getManager when no manager is set.
        return this.getManager().process(this);
    }

    @Override
    public final boolean processChunk(ChunkedList.Chunk chunk) {
        kotlin.Pair pair = processChunk2(this, chunk);
        RequestImpl chunkRequest = (RequestImpl) pair.getFirst();
        FailureImpl failure = (FailureImpl) pair.getSecond();
        // A failure from the chunk step is thrown; with no chunk request this returns false.
        if (failure != null) {
            throw failure.asFailureException(this);
        } else {
            return chunkRequest != null ? chunkRequest.process() : false;
        }
    }

    @Override
    public final Object toOutput(OutputType type, Integer width, Integer height, String pattern) {
        OutputType delegate = OutputUtil.delegate(type);
        if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.STRING)) {
            return ClientFactory.formatRequest(this);
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.SHORT_STRING)) {
            Long code = this.requestCode;
            RequestCallback current = this.parent;
            RequestInfo shownInfo;
            // Shows the parent owner's name when linked, otherwise this request's own info.
            if (current == null || (shownInfo = current.owner) == null) {
                shownInfo = this.info;
            }

            // The last flag is true for a final state other than SUCCEEDED, or when creationState
            // is null.
            return Formatter2.format(this, "Request", new Object[]{code, shownInfo.getName(), this.state, this.completedState, this.pendingState},
                    this.state.getFinal() && this.state != RequestState.SUCCEEDED || this.creationState == null);
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.JSON)) {
            OutputBuilder ob = new JsonWriter(2, type);
            ClientFactory.writeRequestDetails(ob, this);
            return (String) ob.build();
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.CSV)) {
            OutputBuilder ob = new CsvWriter(type, width, 12);
            ClientFactory.writeRequestDetails(ob, this);
            return (String) ob.build();
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.BUNDLE)) {
            OutputBuilder ob = new BundleOutput(2, type);
            ClientFactory.writeRequestDetails(ob, this);
            return (PersistableBundle) ob.build();
        } else {
            // Any other output type goes to the generic converter.
            return ClientSupport.convertOutput(type, this, width, height, pattern);
        }
    }

    @Override
    public final String toString() {
        return ClientFactory.formatRequest(this);
    }

    @Override
    public final ClientCapabilities getCapabilities() {
        ClientCapabilities capabilities;
        // A disposed request always fails here, even with a session available.
        if (this.getDisposed()) {
            capabilities = null;
        } else {
            // A current session wins and is cached; without one, the last cached session is used.
            ClientCapabilities c = SupportUtils.currentSession();
            if (c != null) {
                capabilities = c;
                this.capabilityCache = c;
            } else {
                capabilities = this.capabilityCache;
            }
        }

        if (capabilities == null) {
            throw (new FailureImpl(null, null, null, 330, 92, 0, null, "!capabilities", null, 3535)).asFailureException(this);
        } else {
            return capabilities;
        }
    }

    public final CallbackTracker getExecPhase() {
        return this.execPhase;
    }

    public final ActionRunner getConfig() {
        return this.config;
    }

    public final ConcurrentLinkedDeque getCallbacks() {
        return this.callbacks;
    }

    @Override
    public final RequestDispatcher getManager() {
        if (this.requestManager == null) {
            throw (new FailureImpl(null, null, null, 330, 91, 0, null, "!manager", null, 3535)).asFailureException(this);
        } else {
            return this.requestManager;
        }
    }

    // Creates a copy of this request for the given chunk.
    @Override
    public final Object doProcess(RequestInfo requestInfo, ChunkCursor range) {
        int index = range.chunk;
        // Chunk indexes 0 to 5 become chunk 3 and any other index becomes 1: 2 gives 3, while 6 or
        // -1 give 1.
        int chunk = index >= 0 && index < 6 ? 3 : 1;
        RequestDispatcher mg = this.getManager();
        RequestInfo chunkInfo = requestInfo.withRange(range.withChunk(chunk));
        // Forces this request's options to load and passes them as the copy's initial options; the
        // copy starts with its own state, callbacks and lazy values.
        RequestOptionsImpl options = this.getOptions();
        return new RequestImpl(mg, chunkInfo, options, this.config, this.handler, this.requestCode, this.component, this.creationState, this.lastState, this.waitPhase, this.execPhase, this.finishPhase);
    }

    static {
        BASE_FLAG = 0;
    }

    public RequestImpl(RequestDispatcher requestManager, RequestInfo info, RequestOptionsImpl source, ActionRunner config, Handler handler, Long requestCode, ComponentName component, ServerTime creationState, ServerTime lastState, CallbackTracker waitPhase, CallbackTracker execPhase, CallbackTracker finishPhase) {
        super(250);
        this.info = info;
        this.config = config;
        this.handler = handler;
        this.requestCode = requestCode;
        this.component = component;
        this.creationState = creationState;
        this.lastState = lastState;
        this.waitPhase = waitPhase;
        this.execPhase = execPhase;
        this.finishPhase = finishPhase;
        // May be null when no session is current.
        this.capabilityCache = SupportUtils.currentSession();
        // Set before getManager below, which throws if the manager is null.
        this.requestManager = requestManager;
        // PUBLICATION mode may build the Date more than once under contention and keeps the first
        // stored. The loader reads created, which is assigned later in this constructor, so the
        // value must not be read before construction ends.
        this.lazyOutput = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.PUBLICATION, new RequestOptionsLoader(this, 0));
        this.clientOptions = config.descriptor;
        this.callbacks = new ConcurrentLinkedDeque<>();
        Long timestamp = info.timestamp;
        this.created = timestamp != null ? timestamp : System.currentTimeMillis();
        this.log = this.getManager().log;
        this.requestId = info.getName();
        this.initialOptions = source;
        RequestOptionsLoader optionsLoader = new RequestOptionsLoader(this, 1);
        // Default synchronized lazy: the loader, which may block on the options callback, runs
        // under a lock so concurrent readers wait for a single load.
        this.optionsLazy = kotlin.LazyKt.lazy(optionsLoader);
        this.state = RequestState.CREATED;
    }
}
