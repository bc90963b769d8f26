package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.RenbezaKey;
import io.renbeza.client.domain.Receipt;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;

import java.util.List;

public final class ResultCallbackDispatcher implements CallerCallback {
    public final int kind;
    public final Logger logger;

    /**
     * kind alone chooses both the target method and the type obj is cast to. A result of another
     * type throws ClassCastException, while null passes any cast.
     */
    public ResultCallbackDispatcher(Logger logger, int i) {
        this.kind = i;
        this.logger = logger;
    }

    @Override // io.renbeza.client.CallerCallback
    public final void invoke(Object obj, Failure failure) {
        // Kinds 0, 2, 3 and 4 all call DataSamples.a and differ only in cast type, which picks the
        // overload. Kinds 1 and 3 both take a List but reach b and a respectively.
        switch (this.kind) {
            case 0:
                DataSamples.a(this.logger, (Transaction) obj, failure);
                return;
            case 1:
                DataSamples.b(this.logger, (List) obj, failure);
                return;
            case 2:
                DataSamples.a(this.logger, (Receipt) obj, failure);
                return;
            case 3:
                DataSamples.a(this.logger, (List) obj, failure);
                return;
            case 4:
                DataSamples.a(this.logger, (Store) obj, failure);
                return;
            case 5:
                FailureHandlingSamples.a(this.logger, (Transaction) obj, failure);
                return;
            case 6:
                GetConfigCallSamples.a(this.logger, (Store) obj, failure);
                return;
            case 7:
                GetConfigCallSamples.b(this.logger, (List) obj, failure);
                return;
            case 8:
                GetConfigCallSamples.a(this.logger, (List) obj, failure);
                return;
            case 9:
                GetConfigCallSamples.a(this.logger, (RenbezaKey) obj, failure);
                return;
            case 10:
                // Kinds 10 to 15 all take a Transaction and call e, d, f, b, c and a, in that
                // order.
                ProcessTransactionCallSamples.e(this.logger, (Transaction) obj, failure);
                return;
            case 11:
                ProcessTransactionCallSamples.d(this.logger, (Transaction) obj, failure);
                return;
            case 12:
                ProcessTransactionCallSamples.f(this.logger, (Transaction) obj, failure);
                return;
            case 13:
                ProcessTransactionCallSamples.b(this.logger, (Transaction) obj, failure);
                return;
            case 14:
                ProcessTransactionCallSamples.c(this.logger, (Transaction) obj, failure);
                return;
            case 15:
                ProcessTransactionCallSamples.a(this.logger, (Transaction) obj, failure);
                return;
            // Kind 16 and every value outside 0 to 15 end here.
            default:
                RequestHandlingSamples.a(this.logger, (Transaction) obj, failure);
                return;
        }
    }
}
