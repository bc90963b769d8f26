package io.renbeza.client.domain;

import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.Outcome;
import io.renbeza.client.meta.RenbezaApp;

import java.util.Currency;

/**
 * A batch of transactions identified by its {@link #getBatchNumber() batch number}.
 */
public interface Batch extends Output, Comparable<Batch> {

    /**
     * Returns the batch number of this batch.
     *
     * @return the batch number of this batch
     */
    String getBatchNumber();

    /**
     * Returns the amount of this batch, or {@code null} if not supported by the Renbeza app.
     *
     * @return the amount of this batch
     */
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "1.7.0")
    Amount getAmount();

    /**
     * Returns the {@link Currency} of this batch.
     *
     * @return the currency of this batch
     */
    Currency getCurrency();

    /**
     * Returns the type of this batch.
     *
     * @return the type of this batch
     * @see BatchType
     */
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "1.5.0")
    BatchType getBatchType();

    /**
     * Returns the date of this batch.
     *
     * @return the date of this batch
     */
    long getDate();

    /**
     * Null returns depend on the app version: getAmount before 1.7.0 and getBatchType before
     * 1.5.0.
     */
    @Override
    boolean immutable();

    @Override
    <T> T toOutput(OutputType<T> type, Integer from, Integer to, String format);

    /**
     * Compares this batch with the given batch.
     *
     * @param that the batch to compare with.
     * @return a negative number if less than, positive if greater than and zero if equal.
     */
    @Override
    int compareTo(Batch that);

    /**
     * Object's hashCode already satisfies this declaration. Whoever overrides equals must also
     * override hashCode to keep them in step.
     */
    @Override
    int hashCode();

    @Override
    boolean equals(Object object);

    @Override
    String toString();

}
