/*
 * Supplies the deferred values of a StoreImpl, chosen by kind: 0 gives the store as JSON text, 1
 * gives the full display string, and any other value gives the store's TimeZone.
 */
package app.model;

import app.dispatch2.JsonWriter;
import app.dispatch2.OutputBuilder;
import factory.ClientFactory;
import format.Formatter2;

import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;

import java.util.TimeZone;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StoreLazy extends Lambda implements Function0 {

    // Selects which lazily computed value of the store is produced
    public final int kind;
    public final StoreImpl store;

    public StoreLazy(StoreImpl store, int i) {
        super(0);
        this.kind = i;
        this.store = store;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                OutputType<String> type = OutputTypes.JSON;
                // Uses the plain JSON type, the case that StoreImpl.toOutput caches.
                OutputBuilder builder = new JsonWriter(2, type);
                ClientFactory.writeMerchant(builder, store);
                return (String) builder.build();
            case 1:
                // Lists id, acquirerStoreId, name, address, zip, city, country, phone and
                // registration number in that order; flag and time zone are left out.
                return Formatter2.describe(
                        store,
                        "Store",
                        new Object[]{
                                store.id,
                                store.acquirerStoreId,
                                store.name,
                                store.address,
                                store.zip,
                                store.city,
                                store.country,
                                store.phone,
                                store.businessRegistrationNumber
                        },
                        false);
            default:
                try {
                    String str = store.timeZoneId;
                    // A null id gives null; an unrecognised id raises no error, because
                    // TimeZone.getTimeZone then returns the GMT zone.
                    return str == null ? null : TimeZone.getTimeZone(str);
                } catch (Exception e) {
                    // Any exception while resolving becomes null, which getTimeZone passes on to
                    // its caller.
                    return null;
                }
        }
    }

}
