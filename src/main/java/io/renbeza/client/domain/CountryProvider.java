/*
 * Supplies a default country from a fixed country, with an int mode choosing which
 * Country.Countries helper receives it.
 */
package io.renbeza.client.domain;

public final class CountryProvider implements DefaultCountry {

    public final int mode;

    public final Country country;

    public CountryProvider(
            final Country country,
            int mode
    ) {
        this.mode = mode;
        this.country = country;
    }

    @Override
    public final Country defaultCountry() {

        // Mode 0 goes to passCountry, and every other value, negatives included, goes to
        // keepCountry.
        switch (this.mode) {

            case 0:
                return Country.Countries.passCountry(this.country);

            default:
                return Country.Countries.keepCountry(this.country);
        }
    }
}
