/*
 * Routes a caller callback's result and Failure to one of three sample report methods, chosen by
 * kind and fed four values captured at construction. Kind 0 goes to ClientSamples.a with a
 * ClientManager, two Function1 values, a Readiness and a Boolean result. Kind 1 goes to
 * DataSamples.a with a Logger, an OutputType, a Locale, an Integer and a List result. Every other
 * kind goes to GetTransactionCallSamples.reportTransactions with a Logger, a String, an Entity, a
 * Tier and a List. invoke casts each field back to its branch's type, so the stored values must
 * fit the kind.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.ClientManager;
import io.renbeza.client.Entity;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.OutputType;
import io.renbeza.client.Readiness;
import io.renbeza.client.Tier;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public final class CallbackSampleDispatcher implements CallerCallback {
    public final int kind;
    public final Object onResult;
    public final Object onFailure;
    public final Object onInput;
    public final Comparable onOutput;

    public CallbackSampleDispatcher(Logger logger, Object obj, Serializable serializable, Object obj2, int i) {
        this.kind = i;
        this.onResult = logger;
        this.onFailure = obj;
        this.onInput = serializable;
        // The cast to Comparable happens here, at construction, so an argument that is not
        // Comparable fails now rather than later in invoke.
        this.onOutput = (Comparable) obj2;
    }

    public CallbackSampleDispatcher(ClientManager clientManager, kotlin.jvm.functions.Function1 callback, Readiness readiness, kotlin.jvm.functions.Function1 next) {
        this.kind = 0;
        this.onResult = clientManager;
        this.onFailure = callback;
        this.onOutput = readiness;
        this.onInput = next;
    }

    @Override // io.renbeza.client.CallerCallback
    public final void invoke(Object obj, Failure failure) {
        switch (this.kind) {
            case 0:
                ClientSamples.a((ClientManager) this.onResult, (kotlin.jvm.functions.Function1) this.onFailure, (Readiness) this.onOutput, (kotlin.jvm.functions.Function1) this.onInput, (Boolean) obj, failure);
                return;
            case 1:
                DataSamples.a((Logger) this.onResult, (OutputType) this.onFailure, (Locale) this.onInput, (Integer) this.onOutput, (List) obj, failure);
                return;
            default:
                GetTransactionCallSamples.reportTransactions((Logger) this.onResult, (String) this.onFailure, (Entity) this.onInput, (Tier) this.onOutput, (List) obj, failure);
                return;
        }
    }
}
