/*
 * Scores a PendingRequest against this request; kind chooses the rule, and the second argument is
 * a number compared with 16.
 */
package app.dispatch2;

import io.renbeza.client.RequestState;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RequestFilter extends Lambda implements Function2 {

    public final int kind;
    public final RequestImpl request;

    public RequestFilter(RequestImpl request, int kind) {
        super(2);
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        PendingRequest pending = (PendingRequest) first;
        Number state = (Number) second;
        switch (kind) {
            case 0: {
                // Kind 0 only unboxes the number; it returns 1 for a pending entry from this same
                // request id whose state is at or before COMPLETED in enum order, and 0 otherwise.
                state.intValue();
                return Intrinsics.areEqual(pending.source.id, request.info.id) &&
                        pending.state.compareTo(RequestState.COMPLETED) <= 0 ? 1 : 0;
            }
            case 1:
                return state.intValue() >= 16 ? 2 :
                        !pending.state.getFinal() && pending.origin.retry.value &&
                        !Intrinsics.areEqual(pending.source, request.info) ? 3 : 0;
            default: {
                int value = state.intValue();
                boolean autoCancel = !Intrinsics.areEqual(pending.source, request.info) &&
                        !pending.state.getComplete() && !pending.origin.exclusive;
                // Bit 1 marks a pending entry from another source that is incomplete and not
                // exclusive; bit 2 is set when the number is at least 16, so 20 with such an entry
                // gives 3.
                return value >= 16 ?
                        (autoCancel ? 1 : 0) | 2 : autoCancel ? 1 : 0;
            }
        }
    }
}
