package app.entries;

import app.dispatch2.FailureImpl;
import app.transaction2.ClientConnection;
import app.transaction2.RequestBuilder;

import keys.DefaultPresets;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Builds a message to the connected service (the ClientConnection passed to invoke), by kind:
 * 19 reports a failure (the value) to it, 20 tells it that the client disconnects for the reason
 * named by the value.
 */
public final class EntryFunction extends Lambda implements Function1 {
    public final int kind;
    public final Object value;

    public EntryFunction(int kind, Object value) {
        super(1);
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object arg) {
        ClientConnection host = (ClientConnection) arg;
        switch (this.kind) {
            case 19: {
                RequestBuilder builder = host.createRequest(DefaultPresets.RESULT);
                builder.error = (FailureImpl) this.value;
                return builder;
            }
            case 20: {
                RequestBuilder builder = host.createRequest(DefaultPresets.disconnect);
                builder.payload = this.value;
                return builder;
            }
            default:
                throw new IllegalStateException("EntryFunction: no entry of kind " + this.kind);
        }
    }
}
