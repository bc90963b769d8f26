package io.renbeza.client;

import f1.l_2;

import java.util.concurrent.CompletableFuture;

public final class CompletionCallbackAdapter implements CallerCallback {
    public final int kind;
    public final Object target;

    /**
     * What target must be depends on kind: a CompletableFuture for 0 and an l_2 otherwise. A
     * mismatch throws ClassCastException in invoke.
     */
    public CompletionCallbackAdapter(int n, Object object) {
        this.kind = n;
        this.target = object;
    }

    @Override
    public final void invoke(Object object, Failure failure) {
        int n = this.kind;
        if (n == 0) {
            ClientUtil__RenbezaKt.completeFuture((CompletableFuture) this.target, object, failure);
        } else {
            ClientManager.dispatchFailure((l_2) this.target, (Capabilities) object, failure);
        }
    }
}
