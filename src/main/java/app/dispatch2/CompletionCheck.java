/*
 * Finds the live request matching a RequestInfo and decides whether handling it should go on,
 * returning a Pair of that request (or null) and the decision. The cache's requested map is
 * searched first, then its processed map. In each map the name is tried before the id, and
 * allowMissing skips the id fallback. Processing stops only when no live request exists and a
 * processed entry is already past NOT_PROCESSED.
 */
package app.dispatch2;

import app.ipc.RequestInfo;
import app.logging.TaggedLogger;
import io.renbeza.client.RequestState;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import logging.ExtendedLogger;
import logging2.LogMessage;
import cache.Cache;

import java.util.LinkedHashMap;

public final class CompletionCheck extends Lambda implements Function0 {

    public final RequestDispatcher state;
    public final RequestInfo request;
    public final boolean allowMissing;

    public CompletionCheck(RequestDispatcher state, RequestInfo request, boolean allowMissing) {
        super(0);
        this.state = state;
        this.request = request;
        this.allowMissing = allowMissing;
    }

    @Override
    public final Object invoke() {
        RequestDispatcher state = this.state;
        Cache cache = state.store.store;
        LinkedHashMap activeMap = (LinkedHashMap) cache.requested;
        LinkedHashMap pendingMap = (LinkedHashMap) cache.processed;
        RequestInfo request = this.request;
        String requestId = request.id;
        RequestImpl requestImpl = (RequestImpl) activeMap.get(request.getName());
        PendingRequest pending = null;
        boolean allowMissing = this.allowMissing;
        // A name match wins; the id lookup is a fallback used only when allowMissing is false.
        if (requestImpl == null && !allowMissing) requestImpl = (RequestImpl) activeMap.get(requestId);
        boolean proceed;
        if (requestImpl == null) {
            PendingRequest byName = (PendingRequest) pendingMap.get(request.getName());
            if (byName == null) {
                if (!allowMissing) pending = (PendingRequest) pendingMap.get(requestId);
            } else {
                pending = byName;
            }
            // compareTo uses enum order, so any state declared after NOT_PROCESSED counts as
            // already completed and is ignored with a warning.
            if (pending != null && pending.state.compareTo(RequestState.NOT_PROCESSED) > 0) {
                TaggedLogger logger = state.log;
                proceed = false;
                if (logger != null) {
                    ExtendedLogger delegate = logger.logger;
                    if (delegate.isEnabled(4)) {
                        LogMessage message = delegate.warnWith("Already completed, ignoring: %s", pending);
                        if (message != null) {
                            logger.withSpan(delegate.getTagName(), 4, message);
                        } else if (message != null) {
                            logger.logAt(4, message, delegate.getTagName());
                        }
                    }
                }
            } else {
                // No processed entry, or one not yet past NOT_PROCESSED, lets the caller proceed
                // with a null request.
                proceed = true;
            }
        } else {
            proceed = true;
        }
        return new Pair<>(requestImpl, proceed);
    }
}
