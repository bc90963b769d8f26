package io.renbeza.client.samples;

import android.os.Handler;

import io.renbeza.client.Client;

/* Runs one of the client samples selected by kind. */
public final class ClientSampleRunner implements Runnable {
    public final int kind;
    public final Client sample;
    public final kotlin.jvm.functions.Function5 context;
    public final Handler onResult;
    public final Handler handler;
    public final Object onFailure;

    public ClientSampleRunner(Client client, kotlin.jvm.functions.Function5 context, Handler onResult, kotlin.jvm.internal.Ref.ObjectRef onFailure, Handler handler) {
        this.kind = 0;
        this.sample = client;
        this.context = context;
        this.onResult = onResult;
        this.onFailure = onFailure;
        this.handler = handler;
    }

    /**
     * Kind 1 stores another ClientSampleRunner in onFailure to pass along, while kind 0 stores a
     * kotlin.jvm.internal.Ref.ObjectRef there. Each constructor sets its own kind, so the cast in run always matches.
     */
    public ClientSampleRunner(Client client, kotlin.jvm.functions.Function5 context, Handler onResult, Handler handler, ClientSampleRunner onFailure) {
        this.kind = 1;
        this.sample = client;
        this.context = context;
        this.onResult = onResult;
        this.handler = handler;
        this.onFailure = onFailure;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Object obj = this.onFailure;
                // Kind 0 passes the kotlin.jvm.internal.Ref.ObjectRef before handler, whereas kind 1 passes handler before
                // the runner.
                ClientSamples.a(this.sample, this.context, this.onResult, (kotlin.jvm.internal.Ref.ObjectRef) obj, this.handler);
                return;
            default:
                Object obj2 = this.onFailure;
                ClientSamples.a(this.sample, this.context, this.onResult, this.handler, (ClientSampleRunner) obj2);
                return;
        }
    }
}
