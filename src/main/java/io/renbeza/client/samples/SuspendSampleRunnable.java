/*
 * Wraps a coroutine sample step in a Runnable, carrying a Client, a Logger, a coroutine scope and
 * dispatcher, an Android Handler and a further Runnable. Kind 0 starts
 * ClientSuspendSamples.runTransactionsCoroutine with a ClientSampleTask as that Runnable. Kind 1
 * calls connectThenPost with another SuspendSampleRunnable, so steps can be chained through next.
 */
package io.renbeza.client.samples;

import android.os.Handler;

import io.renbeza.client.Client;
import io.renbeza.client.Logger;

/* Runs one of the suspend client samples selected by kind. */
public final class SuspendSampleRunnable implements Runnable {
    public final int kind;
    public final Client client;
    public final Logger logger;
    public final kotlinx.coroutines.CoroutineScope source;
    public final kotlinx.coroutines.CoroutineDispatcher helper;
    public final Handler handler;
    public final Runnable next;

    /**
     * Fixes kind 1; the parameter type ensures next is a SuspendSampleRunnable, so the cast in run
     * cannot fail.
     */
    public SuspendSampleRunnable(Client client, Logger logger, kotlinx.coroutines.CoroutineScope source, kotlinx.coroutines.CoroutineDispatcher helper, Handler handler, SuspendSampleRunnable next) {
        this.kind = 1;
        this.client = client;
        this.logger = logger;
        this.source = source;
        this.helper = helper;
        this.handler = handler;
        this.next = next;
    }

    /**
     * Fixes kind 0 with a ClientSampleTask as next; the scope comes first here, matching the
     * argument order of runTransactionsCoroutine.
     */
    public SuspendSampleRunnable(kotlinx.coroutines.CoroutineScope source, Client client, Logger logger, kotlinx.coroutines.CoroutineDispatcher helper, Handler handler, ClientSampleTask next) {
        this.kind = 0;
        this.source = source;
        this.client = client;
        this.logger = logger;
        this.helper = helper;
        this.handler = handler;
        this.next = next;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ClientSuspendSamples.INSTANCE.runTransactionsCoroutine(this.source, this.client, this.logger, this.helper, this.handler, (ClientSampleTask) this.next);
                return;
            default:
                ClientSuspendSamples.INSTANCE.connectThenPost(this.client, this.logger, this.source, this.helper, this.handler, (SuspendSampleRunnable) this.next);
                return;
        }
    }
}
