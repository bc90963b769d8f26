/*
 * Adapts a raw Predicate into a CallerCallback, passing each result and failure to
 * ClientUtil.testOutcome for kind 0 and to ClientUtil.testResult for any other kind.
 */
package io.renbeza.client;

import java.util.function.Predicate;

public final class PredicateCallbackAdapter implements CallerCallback {
    public final int kind;
    public final Predicate predicate;

    public PredicateCallbackAdapter(Predicate predicate, int n) {
        this.kind = n;
        this.predicate = predicate;
    }

    @Override
    public final void invoke(Object object, Failure failure) {
        int n = this.kind;
        if (n == 0) {
            ClientUtil.testOutcome(this.predicate, object, failure);
        } else {
            ClientUtil.testResult(this.predicate, object, failure);
        }
    }
}
