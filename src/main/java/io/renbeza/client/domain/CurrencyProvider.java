/*
 * Supplies a default currency from a fixed java.util.Currency, with an int mode choosing which
 * Currencies helper receives it.
 */
package io.renbeza.client.domain;

import java.util.Currency;

public final class CurrencyProvider implements DefaultCurrency {

    public final int mode;

    public final Currency currency;

    public CurrencyProvider(
            final Currency currency,
            int mode
    ) {
        this.mode = mode;
        this.currency = currency;
    }

    @Override
    public final Currency invoke() {

        // Mode 0 goes to toCurrency, and every other value, negatives included, goes to
        // asCurrency.
        switch (this.mode) {

            case 0:
                return Currencies.toCurrency(this.currency);

            default:
                return Currencies.asCurrency(this.currency);
        }
    }
}
