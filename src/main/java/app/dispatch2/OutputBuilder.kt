package app.dispatch2

import client.internal.currencyFormatter
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.delegate
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * State 0 means fresh, 1 means entries added, 2 means built. After build(), both addEntry and
 * build throw.
 */
abstract class OutputBuilder(type: OutputType<*>, @JvmField val outputType: OutputType<*>) {

    @JvmField
    var state = 0

    init {
        // The given type must equal the delegate of outputType, otherwise construction fails.
        check(type == outputType.delegate()) { "$type != $outputType" }
    }

    /**
     * The entry is added, with flag true, only when the predicate accepts the value.
     */
    fun <T> add(key: String, value: T, predicate: (T) -> Boolean) {
        if (predicate(value)) {
            addEntry(key, value, true)
        }
    }

    /** addEntry under the name ClientSupport's writers use. */
    fun add(key: String, value: Any?, flag: Boolean) = addEntry(key, value, flag)

    fun addEntry(key: String, value: Any?, flag: Boolean) = apply {
        check(state != 2) { "already built" }
        apply(key, value, flag)
        state = 1
    }

    /** addEntry under the name the writers in factory.ClientFactory use. */
    fun put(key: String, value: Any?, flag: Boolean) = addEntry(key, value, flag)

    /** A fresh builder of the same kind for a nested object (see reset). */
    fun child(): OutputBuilder = reset()

    fun build(): Any {
        check(state != 2) { "already built" }
        state = 2
        return create()
    }

    abstract fun apply(key: String, value: Any?, flag: Boolean)

    abstract fun create(): Any

    abstract fun reset(): OutputBuilder

    /**
     * Returns null unless the output type is localised. A null locale falls back to Denmark's.
     */
    fun formatAmount(amount: Amount): String? {
        val outputType = localisedType ?: return null
        val (locale, fractionDigits) = outputType
        val numberFormatter = currencyFormatter(locale ?: Country.Denmark.locale())
        return numberFormatter.format(amount.minor, amount.currency, fractionDigits)
    }

    fun formatDate(date: Date): String? {
        val format = dateFormat ?: return null
        // Synchronized because SimpleDateFormat keeps mutable state and is not safe for concurrent
        // use.
        return synchronized(format) { format.format(date) }
    }

    val localisedType get() = outputType as? LocalisedOutputType<*>

    /**
     * Null for output types that are not localised, which makes formatDate return null.
     */
    private val dateFormatLazy = lazy<DateFormat?>(LazyThreadSafetyMode.NONE) {
        when (outputType) {
            is LocalisedOutputType<*> -> {
                val (locale) = outputType
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", locale ?: Country.Denmark.locale())
            }
            else -> null
        }
    }

    private val dateFormat by dateFormatLazy

    companion object {
        /**
         * Adds a name derived from a plain value (a code's name, a callback id's name...): left
         * out when it is null or reads the same as the plain value.
         */
        @JvmStatic
        fun putNamed(writer: OutputBuilder, key: String, value: Any?, plain: () -> Any?) {
            if (value != null && value.toString() != plain()?.toString()) {
                writer.addEntry(key, value, true)
            }
        }
    }
}
