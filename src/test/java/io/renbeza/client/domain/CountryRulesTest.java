package io.renbeza.client.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Country's ISO data: the country that each code finds, its sovereign and its language. */
public class CountryRulesTest {

    @Test
    public void codesFindTheirCountries() {
        assertEquals(Country.Congo, Country.get("CG", (DefaultCountry) null));
        assertEquals(Country.Congo, Country.get(178));
        assertEquals(Country.DemocraticRepublicOfCongo, Country.get("COD", (DefaultCountry) null));
        assertEquals(Country.UnitedKingdom, Country.Bermuda.getCountry());
        assertEquals("ja", Country.Japan.locale().getLanguage());
    }
}
