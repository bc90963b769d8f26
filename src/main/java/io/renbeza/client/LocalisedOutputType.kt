package io.renbeza.client

import java.util.Locale

/**
 * An output type rendered for a [locale], with amounts shown with [displayCurrency] fraction
 * digits. Built by [localised]; [delegate] is never itself localised.
 */
class LocalisedOutputType<T>(val delegate: OutputType<T>, val locale: Locale, val displayCurrency: Int) : OutputType<T> {

    override fun outputFrom(output: Output, limit: Int?, indent: Int?, indentFirstLine: String?): T =
        delegate.outputFrom(output, limit, indent, indentFirstLine)

    override fun equals(other: Any?): Boolean =
        other is LocalisedOutputType<*> && delegate == other.delegate && locale == other.locale && displayCurrency == other.displayCurrency

    override fun hashCode(): Int = (delegate.hashCode() * 31 + locale.hashCode()) * 31 + displayCurrency

    override fun toString(): String = "$delegate($locale,$displayCurrency)"

}
