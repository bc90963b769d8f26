package io.renbeza.client.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.renbeza.client.FailureException;
import java.math.RoundingMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: Amount's arithmetic, its failures as FailureException codes, and display for a country. */
@RunWith(RobolectricTestRunner.class)
public class AmountRulesTest {

    private static void assertFailure(int code, int detailed, org.junit.function.ThrowingRunnable call) {
        FailureException e = assertThrows(FailureException.class, call);
        assertEquals(code, e.getFailure().getCode());
        assertEquals(Integer.valueOf(detailed), e.getFailure().getDetailedCode());
    }

    @Test
    public void arithmeticKeepsCurrencyAndRoundsHalfUp() {
        Amount ten = new Amount(1000, "USD");
        assertEquals(new Amount(1250, "USD"), ten.plus(new Amount(250, "USD")));
        assertEquals(new Amount(750, "USD"), ten.minus(new Amount(250, "USD")));
        assertEquals(new Amount(333, "USD"), ten.div(3));
        assertEquals(new Amount(3, "USD"), new Amount(5, "USD").times(0.5));
        assertEquals(new Amount(2, "USD"), new Amount(5, "USD").div(2, RoundingMode.DOWN));
        assertEquals(-1, new Amount(1, "EUR").compareTo(new Amount(2, "EUR")));
    }

    @Test
    public void anotherCurrencyFailsWithCode320And1020() {
        Amount usd = new Amount(1000, "USD");
        Amount eur = new Amount(1000, "EUR");
        assertFailure(320, 1020, () -> usd.plus(eur));
        assertFailure(320, 1020, () -> usd.minus(eur));
        assertFailure(320, 1020, () -> usd.compareTo(eur));
    }

    @Test
    public void divideByZeroFailsWithCode320And1021() {
        assertFailure(320, 1021, () -> new Amount(1000, "USD").div(0));
    }

    @Test
    public void forDisplayFormatsInTheCountryLocale() {
        Amount amount = new Amount(123456, "EUR");
        assertEquals("1.234,56 EUR", amount.forDisplay(Country.Germany));
        assertEquals("1.234,56", amount.forDisplay(Country.Germany, Amount.DISPLAY_CURRENCY_NONE));
        assertEquals("500 JPY", new Amount(500, "JPY").forDisplay(Country.Germany));
    }
}
