/*
 * Supplies the lazily built values of a RequestRecord: kind 0 gives the completion time as a Date,
 * and any other kind the map of request attributes returned by mapOf.
 */
package app.dispatch2;

import java.util.Date;

import kotlin.Pair;
import collections.MapUtil;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RequestInfoLazy extends Lambda implements Function0 {
    public final RequestRecord request;

    public RequestInfoLazy(RequestRecord record, int kind) {
        super(0);
        this.kind = kind;
        this.request = record;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
        // completed is taken as milliseconds since the epoch, as Date(long) expects.
        case 0: return new Date(request.completed);
        // request-id holds the RequestInfo object itself, not its name string.
        default: return MapUtil.mapOf(new Pair[]{new Pair("request-id", request.request), new Pair("request-retries", request.retries), new Pair("request-type", request.request.posType), new Pair("request-state", request.state), new Pair("request-duration", request.duration), new Pair("request-total", request.getDurationTotal())});
        }
    }

    public final int kind;
}
