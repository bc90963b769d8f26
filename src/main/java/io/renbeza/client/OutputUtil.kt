/*
 * Renders Outputs and collections of them as CSV, JSON, a short string or a PersistableBundle. A
 * locale argument, resolved to a Locale directly or through Country.Countries, wraps the
 * OutputType in a LocalisedOutputType; collections that do not render themselves go item by item
 * through the callback-based toOutput, whose results toCsv and toJson join.
 */
@file:JvmName("OutputUtil")

package io.renbeza.client

import android.os.PersistableBundle
import io.renbeza.client.domain.Country
import java.util.Locale

@JvmOverloads
fun <O : Output> Collection<O>.toCsv(locale: Any? = null, displayCurrency: Int? = null): String {
    val type = OutputTypes.CSV
    val localisedType = localised(type, locale, displayCurrency)
    // A collection implementing Output renders in one call; otherwise items are newline-joined, so
    // three items give three lines and none give an empty string.
    val output: Any? =
        if (this is Output) toOutput(localisedType)
        else StringBuilder().also { builder ->
            val callback = OutputCallback<String> { csvOutput, index ->
                if (index > 0) builder.append('\n')
                builder.append(csvOutput)
            }
            toOutput(localisedType, callback = callback)
        }
    return output.toString()
}

@JvmOverloads
fun <O : Output> Collection<O>.toJson(locale: Any? = null, displayCurrency: Int? = null): String {
    val type = localised(OutputTypes.JSON, locale, displayCurrency)
    val output: Any? =
        if (this is Output) toOutput(type)
        else StringBuilder("[").also { builder ->
            val callback = OutputCallback<String> { jsonOutput, index ->
                if (index > 0) builder.append(',')
                builder.append(jsonOutput)
            }
            toOutput(type, callback = callback)
            builder.append(']')
        }
    return output.toString()
}


fun Output?.toShortString(): String? =
    this?.toOutput(OutputTypes.SHORT_STRING)


/**
 * A null receiver yields null; limit reaches toOutput's limit argument.
 */
@JvmOverloads
fun <O : Output> O?.toCsv(locale: Any? = null, displayCurrency: Int? = null, limit: Int? = null): String? =
    this?.toOutput(localised(OutputTypes.CSV, locale, displayCurrency), limit)


@JvmOverloads
fun <O : Output> O?.toJson(locale: Any? = null, displayCurrency: Int? = null, limit: Int? = null): String? =
    this?.toOutput(localised(OutputTypes.JSON, locale, displayCurrency), limit)


@JvmOverloads
fun <O : Output> O?.toBundle(locale: Any? = null, displayCurrency: Int? = null, limit: Int? = null): PersistableBundle? =
    this?.toOutput(localised(OutputTypes.BUNDLE, locale, displayCurrency), limit)


fun <O : Output, T> Collection<O>.toOutput(type: OutputType<out T>, locale: Any? = null, displayCurrency: Int? = null, callback: OutputCallback<in T>): OutputType<out T> {
    val outputType = localised(type, locale, displayCurrency)
    // Items render only when the collection is not an Output or its own rendering is null;
    // otherwise the callback never runs.
    if (this !is Output || toOutput(outputType) == null)
        forEachIndexed { index, output -> callback.invoke(output.toOutput(outputType, index), index) }
    return outputType
}


@JvmOverloads
fun <T> localised(type: OutputType<T>, locale: Any?, displayCurrency: Int? = null): OutputType<T> {
    // A Locale is used as is; anything else goes through Country.Countries, and a failed lookup
    // leaves the type unlocalised.
    val local = (locale as? Locale) ?: Country.Countries.get(locale)?.locale()
    return localised(type, local, displayCurrency)
}


@JvmOverloads
fun <T> localised(type: OutputType<T>, locale: Locale?, displayCurrency: Int? = null): OutputType<T> {
    if (locale == null) return type

    val c = (type as? LocalisedOutputType<T>)
    // A missing displayCurrency is stored as 1.
    val currency = displayCurrency ?: 1
    val outputType = c?.delegate()
    // check if we already have an instance with requested properties
    if (c != null && outputType == type && c.locale == locale && c.displayCurrency == currency) return type

    // Wrapping the innermost delegate keeps one level of nesting: relocalising replaces locale and
    // currency instead of stacking wrappers.
    return LocalisedOutputType(outputType ?: type, locale, currency)
}


operator fun LocalisedOutputType<*>.component1() = locale

operator fun LocalisedOutputType<*>.component2() = displayCurrency


/**
 * Strips nested LocalisedOutputType layers recursively down to the base type.
 */
fun <T> OutputType<T>.delegate(): OutputType<T> {
    return if (this is LocalisedOutputType<T>) delegate.delegate()
    else this
}
