package io.renbeza.client.domain;

import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.Outcome;
import io.renbeza.client.meta.RenbezaApp;

import java.util.TimeZone;

/**
 * A store where transactions are made.
 */
public interface Store extends Output, Comparable<Store> {

    /** The identifier of this store. */
    long getId();

    /** The name of this store. */
    String getName();

    /** The street address of this store. */
    String getAddress();

    /** The zip code of this store, as a string. */
    String getZip();

    /** The city this store is located in. */
    String getCity();

    /** The country this store is located in. */
    Country getCountry();

    /**
     * The phone number of this store.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    String getPhone();

    /**
     * The merchant's business registration number.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    String getBusinessRegistrationNumber();

    /**
     * The store id used by the acquirer.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    String getAcquirerStoreId();

    /**
     * The time zone of the store location.
     * <br/>
     * Null for Renbeza apps older than 1.7.0.
     */
    @Compatibility(version = "1.7.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    TimeZone getTimeZone();

    /**
     * Whether the store requires a PIN; null if not known.
     */
    default Boolean getRequirePin() {
        return null;
    }

    @Override
    boolean equals(Object that);

    @Override
    int hashCode();

    /**
     * Order between stores is defined by implementations. It should agree with equals so sorted
     * collections do not drop stores.
     */
    int compareTo(Store other);

    @Override
    boolean immutable();

    @Override
    <T> T toOutput(OutputType<T> type, Integer first, Integer second, String text);

    @Override
    String toString();

}
