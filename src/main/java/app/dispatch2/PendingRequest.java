/*
 * Holds one pending request: its RequestInfo source, state, timing, limits and three
 * CallbackTracker hooks, plus mutable completion, listener, disposed and result fields. Equality
 * and hashing use only the source, its messageKey and the state, so two instances that differ in
 * sequence, priority, deadline or result compare equal. toString marks an instance as failed from
 * its state and result.
 */
package app.dispatch2;

import io.renbeza.client.RequestState;

import java.util.Objects;

import client.internal.Disposable;
import client.internal.DeferredTask;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import app.ipc.RequestInfo;
import app.ipc.MessageKey;
import format.Formatter2;

public final class PendingRequest implements Disposable {
    /**
     * Mutable, unlike the constructor-set fields; toString reports only whether it is set.
     */
    public Function3 completion;
    public DeferredTask listener;
    public boolean disposed;
    public final RequestInfo source;
    public final Long sequence;
    public final Integer priority;
    public final RequestState state;
    public final Long deadline;
    public final ActionConfig origin;
    public final CallbackTracker onSuccess;
    public final CallbackTracker onError;
    public final CallbackTracker onFinish;
    public final String requestName;
    public final long startedAt;
    /**
     * Starts as the constructor argument and stays writable; a FailureImpl here marks a COMPLETED
     * request as failed in toString.
     */
    public Object result;

    public final boolean equals(Object other) {
        if (other instanceof PendingRequest) {
            if (this == other) {
                return true;
            } else {
                PendingRequest that = (PendingRequest) other;
                RequestInfo theirSource = that.source;
                RequestInfo mySource = this.source;
                return Intrinsics.areEqual(mySource, theirSource) && Intrinsics.areEqual(mySource.messageKey, that.source.messageKey) && this.state == that.state;
            }
        } else {
            return false;
        }
    }

    public final boolean getDisposed() {
        return this.disposed;
    }

    /**
     * Hashes the same three values that equals compares, so equal instances get equal hashes.
     */
    public final int hashCode() {
        Object[] values = new Object[3];
        RequestInfo info = this.source;
        MessageKey key = info.messageKey;
        values[0] = info;
        values[1] = key;
        values[2] = this.state;
        return Objects.hash(values);
    }

    public final String toString() {
        RequestInfo info = this.source;
        MessageKey key = info.messageKey;
        Long started = this.startedAt;
        Function3 completion = this.completion;
        // The completion entry is true when a completion is set and null otherwise.
        Object[] values = new Object[]{this.state, this.sequence, info, null, key, started, completion != null ? true : null};
        RequestState current = this.state;
        // && binds tighter than ||, so this is failed when the state is final and not SUCCEEDED,
        // or when it is COMPLETED with a FailureImpl result; e.g. SUCCEEDED gives false whatever
        // the result.
        boolean failed = current.getFinal() && current != RequestState.SUCCEEDED || current == RequestState.COMPLETED && this.result instanceof FailureImpl;
        return Formatter2.describe(this, values, failed);
    }

    public PendingRequest(RequestInfo source, Long sequence, Integer priority, RequestState state, Long deadline, ActionConfig origin, Object result, CallbackTracker onSuccess, CallbackTracker onError, CallbackTracker onFinish) {
        this.source = source;
        this.sequence = sequence;
        this.priority = priority;
        this.state = state;
        this.deadline = deadline;
        this.origin = origin;
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.onFinish = onFinish;
        // The name is read once here, so source must be non-null; startedAt is the construction
        // time in epoch milliseconds.
        this.requestName = source.getName();
        this.startedAt = System.currentTimeMillis();
        this.result = result;
    }
}
