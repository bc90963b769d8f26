/*
 * Adapts a CallerCallback so that each result is cast to Capabilities and passed to one of two
 * CapabilitiesUtil helpers, chosen by the kind fixed at construction.
 */
package io.renbeza.client;

public final class CapabilitiesCallbackAdapter implements CallerCallback {
    public final int kind;
    public final CallerCallback callback;

    public CapabilitiesCallbackAdapter(CallerCallback callerCallback, int n) {
        this.kind = n;
        this.callback = callerCallback;
    }

    @Override
    public final void invoke(Object object, Failure failure) {
        int n = this.kind;
        // Kind 0 selects invokeWithReadiness, and every other value falls to invokeWithReady; a
        // result that is not a Capabilities throws ClassCastException.
        if (n == 0) {
            CapabilitiesUtil.invokeWithReadiness(this.callback, (Capabilities) object, failure);
        } else {
            CapabilitiesUtil.invokeWithReady(this.callback, (Capabilities) object, failure);
        }
    }
}
