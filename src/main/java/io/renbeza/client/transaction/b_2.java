package io.renbeza.client.transaction;

import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.RequestState;

/**
 * Merged request handlers, one per kind. Kind 1 processes the created request while it is still
 * CREATED, as TransactionManager.call does; the captured action is kept for the other kinds.
 */
public final class b_2 implements RequestHandlerOnRequest {
    public final int kind;
    public final Object captured;

    public b_2(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final void onRequest(Request request) {
        switch (this.kind) {
            case 1:
                if (request.getState() == RequestState.CREATED) {
                    request.process();
                }
                return;
            default:
                throw new IllegalStateException("!kind: " + this.kind);
        }
    }
}
