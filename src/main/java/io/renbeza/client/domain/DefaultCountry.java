package io.renbeza.client.domain;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface DefaultCountry {

    /**
     * Returns the default country.
     *
     * @return the default country.
     */
    Country defaultCountry();

}
