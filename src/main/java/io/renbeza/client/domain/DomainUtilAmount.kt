@file:JvmName("DomainUtilKt")
@file:JvmMultifileClass

package io.renbeza.client.domain

import android.icu.util.CurrencyAmount
import client.internal.ClientSupport
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import kotlin.math.abs
import android.icu.util.Currency as IcuCurrency

/** Creates an [Amount] from given [minor] and [currency]. */

fun amountOf(minor: Long, currency: Any): Amount =
    Amount(minor, Currencies.of(currency))

/** Returns a copy of this Amount appending [digit] specified. */

fun Amount.appendDigit(digit: Char, max: Long? = null) =
    appendDigit(Character.digit(digit.code, 10).takeIf { it >= 0 }
        ?: throw IllegalArgumentException("Char $digit is not a decimal digit"), max)

/** Returns a copy of this Amount appending [digit] specified. */

fun Amount.appendDigit(digit: Int, max: Long? = null) =
    (try {
        // Appends one decimal digit: 123 with 4 gives 1234, and digit % 10 keeps only the last
        // digit, so 14 also appends 4. A negative digit or a Long overflow makes parsing throw.
        copy(value = "$minor${digit % 10}".toLong())
    } catch (e: NumberFormatException) {
        // If parsing fails, the amount stays unchanged but is still capped by max.
        this
    }).coerceAtMost(max)

/** Returns a copy of this Amount having the last digit removed. */

fun Amount.deleteDigit(min: Long? = null) =
    if (minor > 0) {
        // Removes the last decimal digit: 1234 gives 123, and a single digit like 7 leaves an
        // empty string, which is read as 0.
        val result = "$minor".dropLast(1).let { if (it.isBlank()) "0" else it }.toLong()
        copy(value = result).coerceAtLeast(min)
    } else {
        // A zero or negative minor is returned unchanged.
        this
    }

/**
 * Creates an Amount from given [bigDecimal] and [currency] which corresponds to the currency of
 * [bigDecimal].
 *
 * [roundingMode] indicates the mode to apply for rounding.
 */

fun amountOf(
    bigDecimal: BigDecimal,
    currency: Any,
    roundingMode: RoundingMode
): Amount = ClientSupport.toAmount(bigDecimal, Currencies.of(currency), roundingMode)

/**
 * Creates an Amount from *this* [CurrencyAmount] to have the identical major and currency.
 *
 * Optional [roundingMode] indicates the mode to apply for rounding.
 */

fun CurrencyAmount.toAmount(
    roundingMode: RoundingMode = RoundingMode.UNNECESSARY
) = amountOf(currencyAmountToBigDecimal(), currency, roundingMode)

fun toIcuCurrency(currency: Currency): IcuCurrency =
    IcuCurrency.getInstance(currency.currencyCode)

/** Returns a new CurrencyAmount having *this* Amount's major and currency. */

fun Amount.toCurrencyAmount() =
    CurrencyAmount(major, toIcuCurrency(currency))

/** Returns a copy of *this* Amount ensuring its value is at least [min] value. Does nothing if [min] is null. */

fun Amount.coerceAtLeast(min: Long?) =
    if (min != null && abs(min) >= minor) copy(value = min) else this

/** Returns a copy of *this* Amount ensuring its value is at most [max] value. Does nothing if [max] is null. */

fun Amount.coerceAtMost(max: Long?) =
    if (max != null && abs(max) <= minor) copy(value = max) else this

/**
 * Destructuring order is (minor, currency, major).
 */
operator fun Amount.component1() = minor

operator fun Amount.component2(): Currency = currency

operator fun Amount.component3(): BigDecimal = major

fun IcuCurrency.toCurrency(): Currency = Currencies.of(this)

/** Uses the number as is when already a [BigDecimal], else its double value. */
private fun CurrencyAmount.currencyAmountToBigDecimal() = number.let {
    // Going through Double.toString gives 12.5 as exactly 12.5 rather than the binary expansion
    // new BigDecimal(double) would produce.
    when (it) {
        is BigDecimal -> it
        else -> it.toDouble().toString().toBigDecimal()
    }
}
