/*
 * Holds a Client and a Logger and, when invoke receives a result with its Failure, hands all three
 * to the sample handler chosen by kind. Each kind casts obj to a different result type (a List, a
 * Transaction, Capabilities, a Boolean or a Store), so the kind fixed at construction must match
 * the call whose result arrives. Kinds 0 to 9 each have their own branch, and every other value
 * falls through to ProcessConfigCallSamples.b.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Capabilities;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;

import java.util.List;

public final class ClientCallbackDispatcher implements CallerCallback {
    public final int kind;
    public final Client client;
    public final Logger logger;

    /**
     * Fixes kind 5, so a callback built this way always takes the Boolean branch that passes the
     * client before the logger.
     */
    public ClientCallbackDispatcher(Client client, Logger logger) {
        this.kind = 5;
        this.client = client;
        this.logger = logger;
    }

    /**
     * The caller picks the kind here; note that the Logger comes first, while the two-argument
     * form takes the Client first.
     */
    public ClientCallbackDispatcher(Logger logger, Client client, int i) {
        this.kind = i;
        this.logger = logger;
        this.client = client;
    }

    @Override // io.renbeza.client.CallerCallback
    public final void invoke(Object obj, Failure failure) {
        switch (this.kind) {
            case 0:
                DataSamples.a(this.logger, this.client, (List) obj, failure);
                return;
            case 1:
                DataSamples.a(this.logger, this.client, (Transaction) obj, failure);
                return;
            case 2:
                GetConfigCallSamples.reportCapabilities(this.logger, this.client, (Capabilities) obj, failure);
                return;
            case 3:
                GetConfigCallSamples.reportRuntime(this.logger, this.client, (List) obj, failure);
                return;
            case 4:
                GetTransactionCallSamples.reportBatches(this.logger, this.client, (List) obj, failure);
                return;
            case 5:
                Client client = this.client;
                ProcessConfigCallSamples.a(client, this.logger, (Boolean) obj, failure);
                return;
            case 6:
                ProcessConfigCallSamples.c(this.logger, this.client, (Store) obj, failure);
                return;
            case 7:
                ProcessConfigCallSamples.a(this.logger, this.client, (Store) obj, failure);
                return;
            case 8:
                // Same Boolean result as kind 5, but the logger precedes the client, and by Java
                // overload resolution that selects a different ProcessConfigCallSamples.a.
                ProcessConfigCallSamples.a(this.logger, this.client, (Boolean) obj, failure);
                return;
            case 9:
                ProcessConfigCallSamples.d(this.logger, this.client, (Store) obj, failure);
                return;
            default:
                ProcessConfigCallSamples.b(this.logger, this.client, (Store) obj, failure);
                return;
        }
    }
}
