package io.renbeza.client.domain

import app.dispatch2.FailureImpl
import client.internal.ClientSupport

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale
import java.util.Objects

/**
 * Immutable monetary amount consisting of a minor value, i.e. the amount in *minor units*, and a [currency].
 *
 * For example, to represent USD10 a minor value of 1000 is used for USD with a decimal digits count of 2 (cents).
 * The major value is represented by [major] and the string representation by [toString]; it is the minor value followed
 * by the ISO 4217 currency code.
 *
 * To change the value or currency use the [copy] method; this class is immutable.
 *
 * Comparing, adding or subtracting another amount requires both amounts to have the same currency; a failure is
 * raised otherwise.
 *
 * @see [toString]
 * @see [forDisplay]
 */
class Amount : Comparable<Amount> {

	/**
	 * Creates an amount for the given value and currency.
	 */
	constructor(value: Long, currency: Currency) {
		minor = value
		this.currency = currency
		// The decimal point moves left by the currency's fraction digits. For example, 1050 in USD
		// (2 digits) gives 10.50, while 1050 in JPY (0 digits) stays 1050.
		major = BigDecimal.valueOf(minor).movePointLeft(currency.defaultFractionDigits)
	}

	/**
	 * Creates an amount for the given value and the currency of the given locale.
	 */
	constructor(value: Long, locale: Locale) : this(value, Currencies.of(locale)) {}

	/**
	 * Creates an amount for the given value and currency code; the code is trimmed first.
	 */
	constructor(value: Long, currency: String) : this(value, Currencies.of(currency.trim())) {}

	/**
	 * The amount in minor units; can be also described as the minimum units of a currency after the decimal point.
	 * For this reason the amount is an integer and not a decimal.
	 */
	val minor: Long

	/**
	 * The Euro 10 amount is represented by minor unit 1000 and Japan 10000 yen by minor unit 10000. The major value is
	 * precisely the same: 10 and 10000.
	 */
	val major: BigDecimal

	/**
	 * The value of the amount in the smallest currency units (e.g. cents).
	 */
	fun getValue(): Long {
		return minor
	}

	/**
	 * The currency of the amount.
	 */
	val currency: Currency

	/**
	 * Compares the minor values of the amounts.
	 *
	 * A failure is raised if the currency of the given [other] amount is not equal to the currency of this
	 * amount.
	 */
	override fun compareTo(other: Amount): Int {
		// Amounts in different currencies are never ordered. The check comes first so that a mixed
		// comparison fails rather than comparing unrelated minor values.
		if (currency != other.currency) {
			throw ClientSupport.toException(FailureImpl(null, null, null, 320, 1020, 0, null, String.format("invalid amount: %s != %s", other, this), null))
		}
		// Only the sign of the difference is kept, so the result is -1, 0 or 1.
		return java.lang.Long.signum(minor - other.minor)
	}

	/**
	 * Creates a copy of this amount by replacing any of the value and currency. If there are no changes, this amount
	 * instance is returned.
	 *
	 * @param value    the new minor value of the amount.
	 * @param currency the new currency for the amount.
	 * @return this amount or a copy thereof, with the changes applied.
	 */
	@JvmOverloads
	fun copy(value: Long = minor, currency: Currency = this.currency): Amount {
		// Returning this when nothing changes avoids an allocation, so callers cannot count on
		// getting a new instance.
		return if (minor == value && this.currency == currency) this else Amount(value, currency)
	}

	/**
	 * Divides the amount dividing using half-up rounding.
	 *
	 * @param value the non-zero divisor.
	 * @return the quotient of the division.
	 * @see .div
	 */
	operator fun div(value: Number): Amount {
		// HALF_UP rounds a midway quotient away from zero. For example, 0.05 USD / 2 = 0.025
		// becomes 0.03.
		return div(value, RoundingMode.HALF_UP)
	}

	/**
	 * Formats the amount with the given currency style for display. The given [country] determines
	 * the display format of which to use only locale, language and country.
	 *
	 * @param country  the country with locale to format in.
	 * @param currency the currency style; either [Amount.DISPLAY_CURRENCY_ISO_CODE], [Amount.DISPLAY_CURRENCY_SYMBOL], or Amount.DISPLAY_CURRENCY_NONE. Defaults to [Amount.DISPLAY_CURRENCY_ISO_CODE].
	 */
	@JvmOverloads
	fun forDisplay(country: Country?, currency: Int = DISPLAY_CURRENCY_ISO_CODE): String {
		// A null country fails here with a NullPointerException. Only the locale overload falls
		// back to Denmark.
		return forDisplay(country!!.locale(), currency)
	}

	/**
	 * Formats the amount with the given currency style for display. The given [displayLocale] determines how
	 * to format the amount; use `null` to use the locale of [Country.Denmark].
	 *
	 * @param displayLocale the locale to format in; `null` to use the locale of [Country.Denmark].
	 * @param currency      the currency style; either [Amount.DISPLAY_CURRENCY_ISO_CODE], [Amount.DISPLAY_CURRENCY_SYMBOL], or Amount.DISPLAY_CURRENCY_NONE. Defaults to [Amount.DISPLAY_CURRENCY_ISO_CODE].
	 */
	@JvmOverloads
	fun forDisplay(displayLocale: Locale?, currency: Int = DISPLAY_CURRENCY_ISO_CODE): String {
		return ClientSupport.getOrCreateLocaleCache(if (displayLocale == null) Country.Denmark.locale() else displayLocale).formatCurrency(minor, this.currency, currency)
	}

	/**
	 * Subtracts the minor value of the given amount from this amount.
	 *
	 * A failure is raised if the currency of the given [other] amount is not equal to the currency of this
	 * amount.
	 *
	 * @param other the amount to subtract; `null` subtracts nothing.
	 * @return the difference from subtracting the amount.
	 */
	operator fun minus(other: Amount?): Amount {
		if (other != null && currency != other.currency) {
			throw ClientSupport.toException(FailureImpl(null, null, null, 320, 1020, 0, null, String.format("invalid amount: %s != %s", other, this), null))
		}
		// A null amount passes a null value on, which returns this amount unchanged.
		return minus(other?.minor)
	}

	/**
	 * Subtracts the given value from the amount.
	 *
	 * @param value the value to subtract.
	 * @return the difference from subtracting the value.
	 * @see BigDecimal.subtract
	 * @see Long.minus
	 */
	operator fun minus(value: Long?): Amount {
		// Subtracting null or zero returns the same instance.
		return if (value == null || value == 0L) {
			this
		} else copy(value = minor - value)
	}

	/**
	 * Adds the minor value of the given amount to this amount.
	 *
	 * A failure is raised if the currency of the given [other] amount is not equal to the currency of this
	 * amount.
	 *
	 * @param other the amount to add; `null` adds nothing.
	 * @return the modified amount by adding the amount.
	 */
	operator fun plus(other: Amount?): Amount {
		if (other != null && currency != other.currency) {
			throw ClientSupport.toException(FailureImpl(null, null, null, 320, 1020, 0, null, String.format("invalid amount: %s != %s", other, this), null))
		}
		return plus(other?.minor)
	}

	/**
	 * Adds the given value to the amount.
	 *
	 * @param value the value to add.
	 * @return the modified amount by adding the value.
	 * @see BigDecimal.add
	 * @see Long.plus
	 */
	operator fun plus(value: Long?): Amount {
		// Adding null or zero returns the same instance.
		return if (value == null || value == 0L) {
			this
		} else copy(value = minor + value)
	}

	/**
	 * Indicates whether some other object is "equal to" this amount. Its result is true if and only
	 * if the argument is not null and the currency are both equal with the minor values
	 *
	 * @param other the object to compare with.
	 * @return `true` if the objects are the same; `false` otherwise.
	 */
	override fun equals(other: Any?): Boolean {
		return if (other is Amount) {
			// Equality needs the same minor value and the same currency, matching hashCode. So
			// 1000 USD and 1000 EUR differ, and major is never compared.
			this === other || minor == other.minor && currency == other.currency
		} else false
	}

	override fun hashCode(): Int {
		return Objects.hash(minor, currency)
	}

	/**
	 * Returns a negated version of this amount by negating the minor value. If the minor value is
	 * zero then this amount is returned, no copy is created.
	 */
	fun negated(): Amount {
		// Zero is its own negation, so no copy is made.
		return if (minor == 0L) this else Amount(-minor, currency)
	}

	/**
	 * Returns the amount minor representation followed by the currency in ISO notation.
	 *
	 * @return the string representation of this amount.
	 */
	override fun toString(): String {
		// Currency.toString gives the ISO code, so ten dollars reads "1000 USD".
		return minor.toString() + " " + currency
	}

	/**
	 * Multiplies the amount multiplying using half-up rounding.
	 *
	 * @param value the volume.
	 * @return the amount multiplies by the volume.
	 * @see times
	 */
	operator fun times(value: Number): Amount {
		// HALF_UP rounds a midway product away from zero. For example, 0.05 USD * 0.5 = 0.025
		// becomes 0.03.
		return times(value, RoundingMode.HALF_UP)
	}

	/**
	 * Divides the amount using the specified rounding method.
	 *
	 * @param value      the non-zero divisor.
	 * @param roundingMode how to handle rounding.
	 * @return the quotient of the division.
	 */
	fun div(value: Number, roundingMode: RoundingMode?): Amount {
		val doubleValue = value.toDouble()
		// The check is made on the double, so 0, 0L, 0.0 and -0.0 are all rejected before
		// BigDecimal sees them.
		if (doubleValue == 0.0) {
			throw ClientSupport.toException(FailureImpl(null, null, null, 320, 1021, 0, null, String.format("divide by zero: %s", this), null))
		}
		return try {
			// The divisor goes through Double.toString, so 0.1 becomes exactly 0.1 and not its
			// binary expansion. The quotient is cut to the currency's fraction digits with the
			// given rounding. For example, 10.00 USD / 3 with HALF_UP gives 3.33, a minor value of
			// 333.
			ClientSupport.toAmount(major.divide(BigDecimal(doubleValue.toString()), currency.defaultFractionDigits, roundingMode), currency, roundingMode)
		} catch (e: Exception) {
			// Any error from the arithmetic or the conversion is rethrown as a failure, with the
			// error kept as its cause.
			throw ClientSupport.toException(FailureImpl(null, null, null, 320, 1022, 0, null, String.format("cannot %s / %s", this, doubleValue), e))
		}
	}

	/**
	 * Multiplies the amount using the specified rounding method.
	 *
	 * @param value      the volume.
	 * @param roundingMode how to handle rounding.
	 * @return the amount multiplies by the volume.
	 */
	fun times(value: Number, roundingMode: RoundingMode?): Amount {
		val doubleValue = value.toDouble()
		return try {
			// Unlike div, no scale is set here, so the product keeps its full scale until it
			// reaches toAmount with the rounding mode. For example, 10.01 * 0.5 gives 5.005.
			ClientSupport.toAmount(major.multiply(BigDecimal(doubleValue.toString())), currency, roundingMode)
		} catch (e: Exception) {
			throw ClientSupport.toException(FailureImpl(null, null, null, 320, 1023, 0, null, String.format("cannot %s * %s", this, doubleValue), e))
		}
	}

	companion object {
		/**
		 * No currency display identifier.
		 */
		const val DISPLAY_CURRENCY_NONE = 0

		/**
		 * Currency display identifier for the ISO currency code.
		 */
		const val DISPLAY_CURRENCY_ISO_CODE = 1

		/**
		 * Currency display identifier for the currency symbol according to the locale.
		 */
		const val DISPLAY_CURRENCY_SYMBOL = 2
	}
}
