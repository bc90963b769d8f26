package app.dispatch2;

import java.util.Date;

import base.Pair2;
import collections.MapUtil;
import functions.Function0;
import runtime.LambdaBase;

public final class RequestInfoLazy extends LambdaBase implements Function0 {
    public final RequestRecord request;

    public RequestInfoLazy(RequestRecord record, int kind) {
        super(0);
        this.kind = kind;
        this.request = record;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
        // Kind 0 gives the completion time as a Date. Any other kind gives the log attribute map.
        case 0: return new Date(request.completed);
        // The values are read when the map is built, so request-total is null when the request has
        // no creation time.
        default: return MapUtil.mapOf(new Pair2[]{new Pair2("request-id", request.request), new Pair2("request-retries", request.retries), new Pair2("request-type", request.request.type), new Pair2("request-state", request.state), new Pair2("request-duration", request.duration), new Pair2("request-total", request.getDurationTotal())});
        }
    }

    public final int kind;
}
