/*
 * Carries a Kotlin function and two more values into a result callback and, depending on kind,
 * hands them with the result to an overload of ClientSamples.a. Kind 0 treats the result as a
 * Store and the captured values as a ClientManager and a Readiness. Any other kind treats the
 * result as Capabilities and the values as an Android Handler and a Runnable.
 */
package io.renbeza.client.samples;

import android.os.Handler;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Capabilities;
import io.renbeza.client.ClientManager;
import io.renbeza.client.Failure;
import io.renbeza.client.Readiness;
import io.renbeza.client.domain.Store;

public final class ReadinessCallbackDispatcher implements CallerCallback {
    public final int kind;
    /**
     * Declared as kotlin.Function, but cast to kotlin.jvm.functions.Function1 for kind 0 and to kotlin.jvm.functions.Function5 otherwise. The configurer
     * passed in must therefore also be of the type its kind needs.
     */
    public final kotlin.Function onFailure;
    public final Object handler;
    public final Object onResult;

    /**
     * readiness is stored in handler and callback in onResult; invoke casts them back according to
     * kind, not according to these parameter names.
     */
    public ReadinessCallbackDispatcher(kotlin.Function configurer, Object readiness, Object callback, int i) {
        this.kind = i;
        this.onFailure = configurer;
        this.handler = readiness;
        this.onResult = callback;
    }

    @Override // io.renbeza.client.CallerCallback
    public final void invoke(Object obj, Failure failure) {
        switch (this.kind) {
            case 0:
                ClientSamples.a((kotlin.jvm.functions.Function1) this.onFailure, (ClientManager) this.handler, (Readiness) this.onResult, (Store) obj, failure);
                return;
            default:
                ClientSamples.a((kotlin.jvm.functions.Function5) this.onFailure, (Handler) this.handler, (Runnable) this.onResult, (Capabilities) obj, failure);
                return;
        }
    }
}
