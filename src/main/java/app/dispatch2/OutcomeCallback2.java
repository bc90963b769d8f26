/*
 * Packages an outcome and a callback target as a no-argument function that, when invoked, passes
 * both to ClientSupport.dispatchCallback and returns Unit. The variant field picks a switch
 * branch, but both branches make the identical call, so every variant value behaves the same.
 */
package app.dispatch2;

import client.internal.ClientSupport;
import io.renbeza.client.Outcome;

public final class OutcomeCallback2 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int variant;
    public final Outcome outcome;
    public final CallbackDispatcher callbackTarget;

    public OutcomeCallback2(Outcome outcome, CallbackDispatcher callbackTarget, int variant) {
        super(0);
        this.variant = variant;
        this.outcome = outcome;
        this.callbackTarget = callbackTarget;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                ClientSupport.dispatchCallback(outcome, callbackTarget);
                return kotlin.Unit.INSTANCE;
            default:
                ClientSupport.dispatchCallback(outcome, callbackTarget);
                return kotlin.Unit.INSTANCE;
        }
    }
}
