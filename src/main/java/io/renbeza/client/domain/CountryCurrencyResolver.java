/*
 * Serves as both the default-country and default-currency provider for one source object, handing
 * it to Country.Countries.notFound for the country and to Currencies.rejectUnknown for the
 * currency.
 */
package io.renbeza.client.domain;

import java.util.Currency;

public final class CountryCurrencyResolver implements DefaultCountry, DefaultCurrency {

    public final Object source;

    public CountryCurrencyResolver(final Object source) {
        this.source = source;
    }

    @Override
    public Country defaultCountry() {
        return Country.Countries.notFound(source);
    }

    @Override
    public Currency invoke() {
        return Currencies.rejectUnknown(source);
    }
}
