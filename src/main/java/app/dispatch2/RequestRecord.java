/*
 * Holds one finished request: its RequestInfo, code, completion time, duration, final state,
 * action class and three callback-statistics trackers. It renders itself as text, JSON, CSV or a
 * PersistableBundle through ClientFactory, and supplies a log attribute map through a
 * RequestInfoLazy holder. Cancellation is delegated to an optional check function, which also
 * decides when the record reports itself immutable.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Processed;
import io.renbeza.client.RequestState;
import io.renbeza.client.meta.CallbackStats;

import java.util.Map;
import java.util.Objects;

import app.ipc.RequestInfo;
import app.logging.DisposableLogger;
import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import client.internal.ClientSupport;
import client.internal.Named;
import kotlin.jvm.functions.Function1;
import logging.LogMapper;
import logging2.LogKey;
import runtime.Objects2;
import factory.ClientFactory;

public final class RequestRecord implements Processed, ResultMapper, Named, LogMapper {
    public final RequestInfo request;
    public final Long requestCode;
    public final long completed;
    public final Long duration;
    public final CallbackTracker waitStats;
    public final CallbackTracker execStats;
    public final CallbackTracker respStats;
    public final RequestState state;
    public final String requestId;
    public final String name;
    public final Class action;
    public final Object createdAtLazy;
    public final Integer retries;
    public final Object attributesLazy;

    public Function1 cancelCheck;

    /**
     * Each tracker must be non-null and is flagged immutable in place before being stored, so the
     * caller's tracker objects are flagged too.
     */
    public RequestRecord(RequestInfo request, Long requestCode, Integer retries, long completed, Long duration, RequestState state, Class action, CallbackTracker waitStats, CallbackTracker execStats, CallbackTracker respStats, Function1 cancelCheck) {
        this.request = request;
        this.requestCode = requestCode;
        this.completed = completed;
        this.duration = duration;
        this.state = state;
        this.action = action;
        this.cancelCheck = cancelCheck;
        waitStats.immutable = true;
        this.waitStats = waitStats;
        execStats.immutable = true;
        this.execStats = execStats;
        respStats.immutable = true;
        this.respStats = respStats;
        // requestId and name both hold the request's name.
        this.requestId = request.getName();
        this.name = request.getName();
        // Kind 0 builds a Date from completed, so this holder yields the completion time.
        this.createdAtLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new RequestInfoLazy(this, 0));
        this.retries = retries;
        // NONE mode builds the attribute map without locking, so first reads must not race.
        this.attributesLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new RequestInfoLazy(this, 1));
    }

    @Override
    public Class getAction() {
        return action;
    }

    @Override
    public boolean getCancellable() {
        // A false result drops the check for good, so once a record stops being cancellable it
        // stays that way without calling the check again; a true result keeps the check.
        Function1 check = cancelCheck;
        if (check != null) {
            boolean value = (Boolean) check.invoke(this);
            if (!value) {
                cancelCheck = null;
            }
            return value;
        } else {
            return false;
        }
    }

    @Override
    public long getCompleted() {
        return completed;
    }

    @Override
    public Long getDuration() {
        return duration;
    }

    @Override
    public Long getDurationTotal() {
        // Total time from the request's timestamp to completion, or null without a timestamp; a
        // timestamp of 1000 and completed of 1750 give 750.
        Number createdAt = request.timestamp;
        return createdAt != null ? getCompleted() - createdAt.longValue() : null;
    }

    @Override
    public CallbackStats getExecStats() {
        return execStats;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getRequestCode() {
        return requestCode;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public CallbackStats getRespStats() {
        return respStats;
    }

    @Override
    public RequestState getState() {
        return state;
    }

    @Override
    public CallbackStats getWaitStats() {
        return waitStats;
    }

    @Override
    public boolean immutable() {
        // A record counts as immutable once it is no longer cancellable, and calling this may run
        // the cancel check and then discard it.
        return !getCancellable();
    }

    @Override
    public String toString() {
        return ClientFactory.formatProcessed(this);
    }

    @Override
    public Object toOutput(OutputType type, Integer limit, Integer threshold, String charset) {
        // The JSON, CSV and bundle writers receive the requested type, and every form is built
        // afresh on each call.
        OutputType delegated = OutputUtil.delegate(type);
        if (Objects2.areEqual(delegated, OutputTypes.STRING)) {
            return ClientFactory.formatProcessed(this);
        } else if (Objects2.areEqual(delegated, OutputTypes.SHORT_STRING)) {
            return requestId + (":" + state);
        } else if (Objects2.areEqual(delegated, OutputTypes.JSON)) {
            OutputBuilder out = new JsonWriter(2, type);
            ClientFactory.writeRequest(out, this);
            return (String) out.build();
        } else if (Objects2.areEqual(delegated, OutputTypes.CSV)) {
            OutputBuilder out = new CsvWriter(type, limit, 12);
            ClientFactory.writeRequest(out, this);
            return (String) out.build();
        } else if (Objects2.areEqual(delegated, OutputTypes.BUNDLE)) {
            OutputBuilder out = new BundleOutput(2, type);
            ClientFactory.writeRequest(out, this);
            return (PersistableBundle) out.build();
        } else {
            return ClientSupport.convertOutput(type, this, limit, threshold, charset);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals: completion time, request code, request id, state
        // and action; duration, retries and the statistics are ignored.
        return Objects.hash(completed, requestCode, requestId, state, action);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof RequestRecord))
            return false;
        RequestRecord cmp = (RequestRecord)obj;
        return Objects2.areEqual(requestId, cmp.requestId) && Objects2.areEqual(requestCode, cmp.requestCode) && state == cmp.state && completed == cmp.completed && Objects2.areEqual(action, cmp.action);
    }

    @Override
    public OutputBuilder mapResult(OutputBuilder builder, Integer maxLen) {
        // Writes into the caller's builder and returns that same builder; maxLen is not used.
        ClientFactory.writeRequest(builder, this);
        return builder;
    }

    @Override
    public Map mapOf(DisposableLogger infological, LogKey level) {
        // Both arguments are ignored; every call returns the one map cached in attributesLazy.
        return (Map) ((Lazy) attributesLazy).getValue();
    }

}
