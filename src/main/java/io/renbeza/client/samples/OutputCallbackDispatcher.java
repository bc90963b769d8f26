/*
 * Keeps a Logger and an OutputType and, when a result arrives, passes both, along with the cast
 * result and its Failure, to a DataSamples handler chosen by kind. Kind 0 expects a Store and kind
 * 2 a Receipt, both going to DataSamples.a. Kind 1 sends a List to DataSamples.a, and any other
 * kind sends a List to DataSamples.b; within each method the cast type picks the overload.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.OutputType;
import io.renbeza.client.domain.Receipt;
import io.renbeza.client.domain.Store;

import java.util.List;

public final class OutputCallbackDispatcher implements CallerCallback {
    public final int kind;
    public final Logger logger;
    public final OutputType outputType;

    /**
     * The kind must match the result type of the call this callback receives, because invoke casts
     * obj without checking it first.
     */
    public OutputCallbackDispatcher(Logger logger, OutputType outputType, int i) {
        this.kind = i;
        this.logger = logger;
        this.outputType = outputType;
    }

    @Override // io.renbeza.client.CallerCallback
    public final void invoke(Object obj, Failure failure) {
        switch (this.kind) {
            case 0:
                OutputType outputType = this.outputType;
                DataSamples.a(this.logger, outputType, (Store) obj, failure);
                return;
            case 1:
                OutputType outputType2 = this.outputType;
                DataSamples.a(this.logger, outputType2, (List) obj, failure);
                return;
            case 2:
                OutputType outputType3 = this.outputType;
                DataSamples.a(this.logger, outputType3, (Receipt) obj, failure);
                return;
            default:
                OutputType outputType4 = this.outputType;
                DataSamples.b(this.logger, outputType4, (List) obj, failure);
                return;
        }
    }
}
