package io.renbeza.client;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.CompletableFuture;

public final class CompletionCallbackAdapter implements CallerCallback {
    public final int kind;
    public final Object target;

    /**
     * What target must be depends on kind: a CompletableFuture for 0 and a Function1 otherwise. A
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
            ClientUtil.completeFuture((CompletableFuture) this.target, object, failure);
        } else {
            ClientManager.dispatchFailure((Function1) this.target, (Capabilities) object, failure);
        }
    }
}
