/*
 * Runs a zero-argument task for a RequestDispatcher in one of three modes fixed at construction.
 * Mode 0 registers the request in the dispatcher's requested map, returning a FailureImpl instead
 * when 16 or more are already pending, and picks a log level from the count. Mode 1 aborts the
 * request, and any other mode dispatches it as final.
 */
package app.dispatch2;

import io.renbeza.client.Tier;
import io.renbeza.client.meta.StatsOptions;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import app.logging.TaggedLogger;
import logging2.LogMessage;

public final class PendingRequestTask extends Lambda implements Function0 {
    public final int mode;
    public final RequestDispatcher owner;
    public final RequestImpl request;

    public final Object invoke() {
        switch (this.mode) {
            case 0:
                RequestDispatcher dispatcher = this.owner;
                RenbezaClient client = dispatcher.client;
                LinkedHashMap pending = (LinkedHashMap) dispatcher.store.store.requested;
                int size = pending.size();

                int code;
                // code doubles as the log level, and size is taken before insertion: 16 or more
                // rejects with 6; at or above the configured limit gives 5; from 2 up to below the
                // limit gives 4; 0 or 1 gives Integer.MIN_VALUE.
                if (size >= 16) {
                    code = 6;
                } else {
                    StatsOptions statsOptions = client.options.getStatsOptions();
                    // The requests limit defaults to 3 when there are no stats options and is
                    // clamped to 2..10; e.g. a configured 20 becomes 10, so sizes 10 to 15 log at
                    // level 5.
                    int limit = RangesKt.coerceIn(statsOptions != null ? statsOptions.getRequestsLimit() : 3, 2, 10);
                    if (size >= limit) {
                        code = 5;
                    } else if (size > 1) {
                        code = 4;
                    } else {
                        client.getLogger().logger.getWriter().getOptions().getLevel();
                        code = Integer.MIN_VALUE;
                    }
                }

                RequestImpl request = this.request;
                FailureImpl failure;
                if (code == 6) {
                    failure = new FailureImpl(null, null, null, 250, Integer.valueOf(330), 200, Tier.LOCAL, "too many pending requests", null, 3343);
                } else {
                    // Keyed by requestId; a repeated id replaces the earlier entry in the
                    // LinkedHashMap and keeps its original position.
                    pending.put(request.requestId, request);
                    failure = null;
                }

                TaggedLogger logger = client.getLogger();
                if (logger != null) {
                    if (logger.logger.isEnabled(code)) {
                        // The logged count is the size before this request was added.
                        LogMessage msg = logger.logger.warnWith("%d pending requests: %s -> %s", size, request, pending);
                        if (msg != null) {
                            logger.withSpan(logger.logger.getTagName(), code, msg);
                        } else if (msg != null) {
                            logger.logAt(code, msg, logger.logger.getTagName());
                        }
                    }
                }

                // null means the request was registered; ObtainedRequestTask treats any non-null
                // value as the result that moves dispatch to code 110.
                return failure;
            case 1:
                // Mode 1 aborts with a null second argument and false.
                this.owner.abort(this.request, null, false);
                return Unit.INSTANCE;
            default:
                RequestImpl target = this.request;
                Long requestCode = target.requestCode;
                // Dispatched with the request's own requestCode and a null third argument.
                this.owner.dispatchFinal(requestCode, target, null);
                return Unit.INSTANCE;
        }
    }

    public PendingRequestTask(RequestDispatcher owner, RequestImpl request, int mode) {
        super(0);
        this.mode = mode;
        this.owner = owner;
        this.request = request;
    }
}
