/*
 * Immutable batch record (number, type, date, currency, amount) that renders itself into several
 * output formats. Its display string and plain JSON are built once, on first use, by BatchLazy and
 * then reused, while CSV, bundle and localised JSON output are written afresh through
 * ClientFactory.writeBatch on each call. Equality and hashing use the batch number only, while
 * ordering uses the date.
 */
package app.model;

import client.internal.ClientSupport;

import app.dispatch2.BundleOutput;
import app.dispatch2.CsvWriter;
import app.dispatch2.JsonWriter;
import app.dispatch2.OutputBuilder;
import app.dispatch2.ResultMapper;
import factory.ClientFactory;

import android.os.PersistableBundle;

import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.Batch;
import io.renbeza.client.domain.BatchType;

import java.util.Currency;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;

public final class BatchImpl implements Batch, ResultMapper {

    public final String batchNumber;
    public final BatchType batchType;
    public final long date;
    public final Currency currency;
    public final Amount amount;

    public final Object stringValue;
    public final Object displayValue;
    public final Object jsonValue;

    public BatchImpl(String batchNumber, BatchType batchType, long date, Currency currency, Amount amount) {
        this.batchNumber = batchNumber;
        this.batchType = batchType;
        this.date = date;
        this.currency = currency;
        this.amount = amount;

        // PUBLICATION mode lets concurrent first readers each compute the value, and the first
        // finished result is kept for all later reads; kind 0 yields a Date.
        stringValue = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new BatchLazy(this, 0));
        // Kinds do not follow field order: 2 builds the display string and 1 the JSON text.
        displayValue = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new BatchLazy(this, 2));
        jsonValue = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new BatchLazy(this, 1));
    }

    @Override
    public OutputBuilder mapResult(OutputBuilder builder, Integer variant) {
        ClientFactory.writeBatch(builder, this);
        return builder;
    }

    @Override
    public Amount getAmount() {
        return amount;
    }

    @Override
    public String getBatchNumber() {
        return batchNumber;
    }

    @Override
    public BatchType getBatchType() {
        return batchType;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public Object toOutput(OutputType format, Integer width, Integer height, String locale) {
        // The format is passed through OutputUtil.delegate, and the result is matched against the
        // base output types below.
        OutputType outType = OutputUtil.delegate(format);
        if (Intrinsics.areEqual(outType, OutputTypes.STRING)) {
            return (String) ((Lazy) displayValue).getValue();
        } else if (Intrinsics.areEqual(outType, OutputTypes.SHORT_STRING)) {
            return batchNumber;
        } else if (Intrinsics.areEqual(outType, OutputTypes.JSON)) {
            // The cached JSON was built with plain OutputTypes.JSON, so a localised JSON format
            // needs its own writer.
            if (!(format instanceof LocalisedOutputType)) {
                return (String) ((Lazy) jsonValue).getValue();
            }
            OutputBuilder builder = new JsonWriter(2, format);
            ClientFactory.writeBatch(builder, this);
            return (String) builder.build();
        } else if (Intrinsics.areEqual(outType, OutputTypes.CSV)) {
            // A new writer is made on every call, using the caller's width.
            OutputBuilder builder2 = new CsvWriter(format, width, 12);
            ClientFactory.writeBatch(builder2, this);
            return (String) builder2.build();
        } else if (Intrinsics.areEqual(outType, OutputTypes.BUNDLE)) {
            OutputBuilder builder3 = new BundleOutput(2, format);
            ClientFactory.writeBatch(builder3, this);
            return (PersistableBundle) builder3.build();
        }
        // Any other type falls back to ClientSupport.convertOutput with all the call arguments.
        return ClientSupport.convertOutput(format, this, width, height, locale);
    }

    @Override
    public boolean immutable() {
        return true;
    }

    @Override
    public int compareTo(Batch that) {
        // Sorts by date ascending and returns only -1, 0 or 1: dates 1000 and 2500 give
        // signum(-1500) = -1.
        return Long.signum(date - that.getDate());
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof BatchImpl)) return false;
        if (this == that) return true;
        BatchImpl b2 = (BatchImpl) that;
        // Batch number alone decides equality, so batches that differ only in date or amount are
        // equal.
        return Intrinsics.areEqual(batchNumber, b2.batchNumber);
    }

    @Override
    public String toString() {
        return (String) ((Lazy) displayValue).getValue();
    }

    @Override
    public int hashCode() {
        return batchNumber.hashCode();
    }

}
