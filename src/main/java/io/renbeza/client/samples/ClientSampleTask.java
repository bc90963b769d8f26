/*
 * Wraps a sample call in a Runnable so it can be posted later, keeping a Client plus three more
 * values whose types depend on kind. Kinds 0 and 1 hand a Function5 and Android Handler-related
 * values to overloads of ClientSamples.a. Any other kind starts
 * ClientSuspendSamples.requestLoyaltySample with a Logger, a coroutine scope and a dispatcher.
 */
package io.renbeza.client.samples;

import android.os.Handler;

import io.renbeza.client.Client;
import io.renbeza.client.Logger;

/* Runs one of the client samples selected by kind. */
public final class ClientSampleTask implements Runnable {
    public final int kind;
    public final Client sample;
    public final Object onResult;
    public final Object handler;
    public final Object onFailure;

    /**
     * Fixes kind 1 and puts the ObjectRef into handler and the Handler into onFailure, which are
     * the slots run reads back for that kind.
     */
    public ClientSampleTask(Client client, kotlin.jvm.functions.Function5 context, kotlin.jvm.internal.Ref.ObjectRef state, Handler callbackHandler) {
        this.kind = 1;
        this.sample = client;
        this.onResult = context;
        this.handler = state;
        this.onFailure = callbackHandler;
    }

    /**
     * Here obj2 goes to onFailure and obj3 to handler. Kind 0 expects a Handler and a
     * ClientSampleRunner; any kind other than 0 or 1 expects kotlinx.coroutines.CoroutineScope and kotlinx.coroutines.CoroutineDispatcher.
     */
    public ClientSampleTask(Client client, Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.sample = client;
        this.onResult = obj;
        this.onFailure = obj2;
        this.handler = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 both call a four-argument ClientSamples.a, but their third and
                // fourth argument types differ, and that difference selects the overload.
                ClientSamples.a(this.sample, (kotlin.jvm.functions.Function5) this.onResult, (Handler) this.onFailure, (ClientSampleRunner) this.handler);
                return;
            case 1:
                ClientSamples.a(this.sample, (kotlin.jvm.functions.Function5) this.onResult, (kotlin.jvm.internal.Ref.ObjectRef) this.handler, (Handler) this.onFailure);
                return;
            default:
                ClientSuspendSamples.INSTANCE.requestLoyaltySample(this.sample, (Logger) this.onResult, (kotlinx.coroutines.CoroutineScope) this.onFailure, (kotlinx.coroutines.CoroutineDispatcher) this.handler);
                return;
        }
    }
}
