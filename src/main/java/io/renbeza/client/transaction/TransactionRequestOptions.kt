package io.renbeza.client.transaction

import io.renbeza.client.OutputType
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp
import java.util.Locale

interface TransactionRequestOptions : RequestOptions {

    /**
     * Set the app title for the given key, see [setAppTitle].
     */
    fun appTitle(name: Int, title: String?): TransactionRequestOptions {
        // Delegates to setAppTitle, so chaining returns whatever that implementation returns.
        return setAppTitle(name, title)
    }

    /**
     * Set the app text for the given key, see [setAppText].
     */
    fun appText(name: Int, text: String?): TransactionRequestOptions {
        // Delegates to setAppText and returns its result for chaining.
        return setAppText(name, text)
    }

    /**
     * The app title to use.
     */
    var appTitle: String?

    /**
     * All the app titles by key.
     */
    val appTitles: Map<Int, String>

    /**
     * Set the app title for the given key.
     */
    fun setAppTitle(name: Int, title: String?): TransactionRequestOptions

    /**
     * The app text to use.
     */
    var appText: String?

    /**
     * All the app texts by key.
     */
    val appTexts: Map<Int, String>

    /**
     * Set the app text for the given key.
     */
    fun setAppText(name: Int, text: String?): TransactionRequestOptions

    /**
     * The batch type to use.
     */
    @Compatibility(operator=RenbezaApp.LessThan, outcome=Outcome.FAILURE, version="1.5.0")
    var batchType: BatchType?

    var receipt: Tier?

    /**
     * The locale to use for card holder texts.
     */
    @Compatibility(note="partial support", operator=RenbezaApp.LessThan, outcome=Outcome.UNSUPPORTED, version="1.8.0")
    var cardHolderLocale: Locale?

    /**
     * See [cardHolderLocale]; also sets the app locale.
     */
    fun setCardHolderLocale(country: Any?) {
        // The one-argument form always updates the app locale too.
        cardHolderLocale(country, true)
    }

    /**
     * See [cardHolderLocale].
     */
    fun setCardHolderLocale(country: Any?, automaticAppLocale: Boolean) {
        // Pass false to change only the card holder locale and keep the app locale.
        cardHolderLocale(country, automaticAppLocale)
    }

    /**
     * Whether ISO codes are used for the presentation of the transaction amount.
     */
    @Compatibility(note="get only", operator=RenbezaApp.LessThan, outcome=Outcome.UNSUPPORTED, version="2.1.0")
    var amountIsoCodes: Boolean?

    /**
     * Set the card holder locale from the locale of the given country, and optionally the app
     * locale as well.
     */
    @Compatibility(note="partial support", operator=RenbezaApp.LessThan, outcome=Outcome.UNSUPPORTED, version="1.8.0")
    fun cardHolderLocale(country: Any?, automaticAppLocale: Boolean = true) {
        // A null or unknown country gives a null locale. That clears cardHolderLocale, and with
        // automaticAppLocale also appLocale, rather than keeping their previous values.
        val locale = Country.Countries[country]?.locale()
        cardHolderLocale = locale
        // The app locale gets the same value as the card holder locale, including null.
        if (automaticAppLocale) {
            appLocale = locale
        }
    }

    override fun <T> toOutput(outputType: OutputType<T>, width: Int?, height: Int?, specificName: String?): T

}
