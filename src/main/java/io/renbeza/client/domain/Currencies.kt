package io.renbeza.client.domain

import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves [Currency] instances from currency codes, numeric ISO codes, locales and countries.
 *
 * @see java.util.Currency
 */
object Currencies {

	/**
	 * The date at which a currency must be in use to be resolved by its numeric code.
	 */
	private val availabilityDate = Date()

	/**
	 * The internal cache for all known numeric to [Currency] associations.
	 */
	private val byNumericCode = ConcurrentHashMap<Int, Currency>()

	/**
	 * Rejects the unknown currency and raise an [IllegalArgumentException].
	 */
	@JvmStatic fun rejectUnknown(item: Any?): Currency {
		throw IllegalArgumentException("!$item")
	}

	/**
	 * Attempts to construct the Renbeza currency by resolving the default Android currency.
	 *
	 * @return the currency for the default locale or `null` if not resolved.
	 * @see Locale.getDefault
	 */
	@JvmStatic
	fun defaultCurrency(): Currency? {
		return get(Locale.getDefault())
	}

	/**
	 * Returns the [Currency] for [numericIsoCode] or `null` if unknown or not available. Digits only.
	 *
	 * @see android.icu.util.Currency.getAvailableCurrencies
	 */
	@JvmStatic
	fun get(numericIsoCode: Int): Currency? {
		// Only hits are cached, so an unknown code scans ICU's list again on every call.
		var c: Currency? = byNumericCode[numericIsoCode]
		if (c != null) {
			return c
		}
		// Any throwable from ICU ends the scan and is swallowed, leaving c as whatever was found
		// so far.
		try {
			for (currency in android.icu.util.Currency.getAvailableCurrencies()) {
				val code = currency.currencyCode
				// ICU also lists withdrawn currencies. Requiring availability at availabilityDate,
				// which is fixed when this object is first initialized, picks the first currency
				// with this code that is in use at that moment.
				if (currency.numericCode == numericIsoCode && android.icu.util.Currency.isAvailable(code, availabilityDate, availabilityDate)) {
					byNumericCode[numericIsoCode] = Currency.getInstance(code).also { c = it }
					break
				}
			}
		} catch (ignored: Throwable) {
		}
		return c
	}

	/**
	 * Returns the [Currency] for [numericIsoCode] or throws an [IllegalArgumentException] if unknown or not available.
	 */
	@JvmStatic
	fun of(numericIsoCode: Int): Currency {
		return get(numericIsoCode) ?: throw IllegalArgumentException("!$numericIsoCode")
	}

	/**
	 * Returns the currency of the default locale, or else the currency for [presented], raising an
	 * [IllegalArgumentException] if neither is resolved.
	 *
	 * @see of
	 */
	@JvmStatic
	fun defaultCurrency(presented: Any?): Currency {
		// The default locale takes precedence, and presented is used only when that locale yields
		// no currency.
		return defaultCurrency() ?: of(presented)
	}

	/**
	 * Attempts to get the matching currency for the base values that could represent a currency, falling back to
	 * [def] if none is resolved.
	 *
	 * @return the resolved currency; `null` if none.
	 */
	@JvmStatic
	fun get(presented: Any?, def: DefaultCurrency? = null): Currency? {
		var c: Currency? = null
		if (presented is Currency) {
			c = presented
		} else if (presented is CharSequence && presented.digitsOnly()) {
			try {
				c = get(presented.toString().toInt())
			} catch (ignored: NumberFormatException) {
			}
		} else if (presented is CharSequence) {
			c = get(presented.toString())
		} else if (presented is Number) {
			c = get(presented.toInt())
		} else if (presented is Locale) {
			try {
				// getInstance throws for locales without a country, and that case is treated as
				// unresolved.
				c = Currency.getInstance(presented)
			} catch (ignored: Exception) {
			}
		} else if (presented is Country) {
			c = get(presented.locale())
		} else {
			try {
				val ic: android.icu.util.Currency? = presented as? android.icu.util.Currency
				if (ic != null) {
					c = get(ic.currencyCode)
				}
			} catch (ignored: Throwable) {
			}
		}
		// The default is invoked only when resolution fails. So the throwing default from
		// of(presented) raises only for unknown input.
		if (c == null && def != null) {
			c = def.invoke()
		}
		return c
	}

	/**
	 * See [get].
	 */
	@JvmStatic
	fun get(presented: Any?, def: Currency?): Currency? {
		return get(presented, DefaultCurrency { def })
	}

	/** What the [DefaultCurrency] of [get] with a default currency does: it gives that currency. */
	@JvmStatic
	fun toCurrency(currency: Currency?): Currency? = currency

	/** What the [DefaultCurrency] of [of] with a default currency does: it gives that currency. */
	@JvmStatic
	fun asCurrency(currency: Currency?): Currency? = currency

	/**
	 * Attempts to get the matching currency instance by the given [code] or `null` if the [code] is unknown.
	 *
	 * @see java.util.Currency.getInstance
	 * @see Currency.getAvailableCurrencies
	 */
	@JvmStatic
	fun get(code: String): Currency? {
		// Exactly three characters are required, and any other length returns null without a
		// lookup. Upper-casing with Locale.US keeps the result independent of the default locale.
		return when (code.length) {
			3 -> {
				try {
					Currency.getInstance(code.uppercase(Locale.US))
				} catch (ignored: IllegalArgumentException) {
					null
				}
			}
			else -> null
		}
	}

	/**
	 * Returns the Renbeza currency for [presented] or raises an [IllegalArgumentException] if it cannot be resolved.
	 *
	 * @return the non-`null` currency instance.
	 * @see get
	 */
	@JvmStatic
	fun of(presented: Any?): Currency {
		return of(presented, DefaultCurrency { rejectUnknown(presented) })
	}

	/**
	 * See [of]
	 */
	@JvmStatic
	fun of(presented: Any?, def: DefaultCurrency?): Currency {
		return get(presented, def) ?: rejectUnknown(presented)
	}

	/**
	 * See [of].
	 */
	@JvmStatic
	fun of(presented: Any?, def: Currency?): Currency {
		return of(presented, DefaultCurrency { def })
	}

	/**
	 * Returns the Renbeza currency for [code] or throws if not known.
	 *
	 * @throws IllegalArgumentException if the [code] is unknown.
	 * @see get
	 */
	@JvmStatic
	fun of(code: String): Currency {
		return get(code) ?: throw IllegalArgumentException("!$code")
	}
}
