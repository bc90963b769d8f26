package app.dispatch2;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Selects stored request records for RequestView.collectBackwards. Kind 1 keeps the newest
 * record of the request with the given id and stops there (1 keeps, 2 stops).
 */
public final class RequestPredicate extends Lambda implements Function2 {
    public final int kind;
    public final String requestId;

    public RequestPredicate(int kind, String requestId) {
        super(2);
        this.kind = kind;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object record, Object position) {
        PendingRequest request = (PendingRequest) record;
        return requestId.equals(request.requestName) ? 3 : 0;
    }
}
