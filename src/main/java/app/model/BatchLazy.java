/*
 * Supplies the deferred values of a BatchImpl, chosen by kind: 0 gives a Date from the batch's
 * date read as epoch milliseconds, 1 gives the batch as JSON text, and any other value gives the
 * display string that Formatter2.describe builds from batch number, date and currency.
 */
package app.model;

import app.dispatch2.JsonWriter;
import app.dispatch2.OutputBuilder;
import factory.ClientFactory;
import format.Formatter2;

import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;

import java.util.Date;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BatchLazy extends Lambda implements Function0 {

    // Selects which lazily computed value of the batch is produced
    public final int kind;
    public final BatchImpl batch;

    public BatchLazy(BatchImpl batch, int i) {
        super(0);
        this.kind = i;
        this.batch = batch;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return new Date(batch.date);
            case 1:
                OutputType<String> type = OutputTypes.JSON;
                // Uses the plain JSON type, which matches the non-localised JSON case in
                // BatchImpl.toOutput.
                OutputBuilder builder = new JsonWriter(2, type);
                ClientFactory.writeBatch(builder, batch);
                return (String) builder.build();
            default:
                return Formatter2.describe(batch, "Batch", new Object[]{batch.batchNumber, batch.date, batch.currency}, false);
        }
    }

}
