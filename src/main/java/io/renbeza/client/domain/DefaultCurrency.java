package io.renbeza.client.domain;

import java.util.Currency;

/**
 * Gives the currency to use when none is resolved. Has a single abstract method, so a lambda can
 * implement it.
 *
 * @see Currencies#of(Object, DefaultCurrency)
 */
public interface DefaultCurrency {

    /**
     * Returns the default currency.
     *
     * @return the default currency.
     */
    Currency invoke();

}
