/*
 * Immutable store record with contact details, a PIN requirement flag, a Country resolved from the
 * given country string, and a time zone resolved from its id on first read. Like BatchImpl, it
 * renders itself in several formats: StoreLazy builds the display string and plain JSON once, and
 * other formats go through ClientFactory.writeMerchant on each call. Stores are equal by numeric
 * id but are ordered by name, ignoring case.
 */
package app.model;

import client.internal.ClientSupport;

import app.dispatch2.BundleOutput;
import app.dispatch2.CsvWriter;
import app.dispatch2.JsonWriter;
import app.dispatch2.OutputBuilder;
import app.dispatch2.ResultMapper;
import factory.ClientFactory;
import format.Formatter2;

import android.os.PersistableBundle;

import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.domain.Country;
import io.renbeza.client.domain.Store;

import java.util.TimeZone;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;

public final class StoreImpl implements Store, ResultMapper {

    public final long id;
    public final String acquirerStoreId;
    public final String name;
    public final String address;
    public final String zip;
    public final String city;
    public final String phone;
    public final String businessRegistrationNumber;
    public final boolean flag;
    public final String timeZoneId;

    public final Object timeZoneValue;
    public final Country country;

    public final Object displayValue;
    public final Object jsonValue;

    /**
     * The country argument arrives as a string and is kept only as the Country that Countries.of
     * returns.
     */
    public StoreImpl(long id, String acquirerStoreId, String name, String address, String zip, String city, String country, String phone, String businessRegistrationNumber, String timeZoneId, boolean flag) {
        this.id = id;
        this.acquirerStoreId = acquirerStoreId;
        this.name = name;
        this.address = address;
        this.zip = zip;
        this.city = city;
        this.phone = phone;
        this.businessRegistrationNumber = businessRegistrationNumber;
        this.flag = flag;
        this.timeZoneId = timeZoneId;

        // Kotlin's NONE mode takes no lock, so these lazies give no guarantee when first read from
        // several threads at once; kind 2 resolves the time zone.
        timeZoneValue = LazyKt.lazy(LazyThreadSafetyMode.NONE, new StoreLazy(this, 2));
        this.country = Country.Countries.of(country);

        // Kind 1 is the display string and kind 0 the JSON text.
        displayValue = LazyKt.lazy(LazyThreadSafetyMode.NONE, new StoreLazy(this, 1));
        jsonValue = LazyKt.lazy(LazyThreadSafetyMode.NONE, new StoreLazy(this, 0));
    }

    @Override
    public OutputBuilder mapResult(OutputBuilder builder, Integer variant) {
        ClientFactory.writeMerchant(builder, this);
        return builder;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getAcquirerStoreId() {
        return acquirerStoreId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getZip() {
        return zip;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public Country getCountry() {
        return country;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getBusinessRegistrationNumber() {
        return businessRegistrationNumber;
    }

    @Override
    public Boolean getRequirePin() {
        // Returns flag autoboxed, so the result is never null.
        return flag;
    }

    @Override
    public TimeZone getTimeZone() {
        // Null when the time zone id is null or when resolving it threw.
        return (TimeZone) ((Lazy) timeZoneValue).getValue();
    }

    @Override
    public Object toOutput(OutputType format, Integer width, Integer height, String locale) {
        OutputType outType = OutputUtil.delegate(format);
        if (Intrinsics.areEqual(outType, OutputTypes.STRING)) {
            return (String) ((Lazy) displayValue).getValue();
        } else if (Intrinsics.areEqual(outType, OutputTypes.SHORT_STRING)) {
            // Recomputed on every call from acquirerStoreId and name, unlike the cached full
            // description.
            return Formatter2.describe(this, "Store", new Object[]{acquirerStoreId, name}, false);
        } else if (Intrinsics.areEqual(outType, OutputTypes.JSON)) {
            if (!(format instanceof LocalisedOutputType)) {
                // The cached JSON is built with plain OutputTypes.JSON, so localised JSON gets a
                // fresh writer.
                return (String) ((Lazy) jsonValue).getValue();
            }
            OutputBuilder builder = new JsonWriter(2, format);
            ClientFactory.writeMerchant(builder, this);
            return (String) builder.build();
        } else if (Intrinsics.areEqual(outType, OutputTypes.CSV)) {
            OutputBuilder builder2 = new CsvWriter(format, width, 12);
            ClientFactory.writeMerchant(builder2, this);
            return (String) builder2.build();
        } else if (Intrinsics.areEqual(outType, OutputTypes.BUNDLE)) {
            OutputBuilder builder3 = new BundleOutput(2, format);
            ClientFactory.writeMerchant(builder3, this);
            return (PersistableBundle) builder3.build();
        }
        // Other output types fall back to ClientSupport.convertOutput.
        return ClientSupport.convertOutput(format, this, width, height, locale);
    }

    @Override
    public boolean immutable() {
        return true;
    }

    @Override
    public int compareTo(Store that) {
        // Orders by name, ignoring case, so "alpha" sorts before "Beta"; equal names compare as 0
        // even when ids differ.
        return name.compareToIgnoreCase(that.getName());
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof StoreImpl)) return false;
        if (this == that) return true;
        StoreImpl s2 = (StoreImpl) that;
        // Only the numeric id decides equality; differences in name or address do not matter.
        return this.id == s2.id;
    }

    @Override
    public String toString() {
        return (String) ((Lazy) displayValue).getValue();
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the upper and lower 32 bits together, so id 5 hashes to 5.
        return Long.hashCode(id);
    }

}
