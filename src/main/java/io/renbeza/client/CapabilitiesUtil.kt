@file:JvmName("CapabilitiesUtil")

package io.renbeza.client

import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Currencies
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.HandledThread

import java.util.Currency
import java.util.LinkedHashSet
import java.util.Locale

/** Whether the [Capabilities.readiness] is ready, `null` if there is no readiness. */
public fun Capabilities?.ready(): Boolean? =
    this?.readiness?.ready

/**
 * Returns the lowest [ClientCompatibility] of the supported actions that the class of [action] is assignable to,
 * [ClientCompatibility.FULL] if there are none.
 */
public fun Capabilities.supportedAction(action: Action<*>): ClientCompatibility {
    val actionClass: Class<Action<*>> = action.javaClass

    // Starts at FULL so that an action matching no declared class counts as fully compatible.
    var max: ClientCompatibility = ClientCompatibility.FULL
    for ((k, v) in supportedActions) {
        val declaredActionClass: Class<Action<*>> = k as Class<Action<*>>
        val compatibility: ClientCompatibility = v as ClientCompatibility
        // This matches when the declared class is the action's own class or one of its supertypes,
        // so a declaration for a base action also covers its subclasses.
        val b: Boolean = declaredActionClass.isAssignableFrom(actionClass)
        when {
            b -> {
                // coerceAtMost keeps the lower of the two, so each matching declared class can
                // only lower the result. The outcome is the minimum over all matches.
                max = compatibility.coerceAtMost(max)

                // Stops at NONE, and the remaining entries are not examined.
                if (max == ClientCompatibility.NONE)
                    break
            }
        }
    }

    return max
}

/** The [supportedAction] of [Request.capabilities] for [Request.action]. */
public fun Request.supportedAction(): ClientCompatibility =
    capabilities.supportedAction(action)

/**
 * The supported [Locale] for the given [locale], or [Locale.getDefault] if it is `null`.
 *
 * If the language of the locale is not one of the [supportedLanguages], the English locale of its [Country] is used instead.
 * Falls back on [Locale.ENGLISH].
 */
public fun Capabilities?.supportedLocale(locale: Locale?): Locale {
    // A null locale means the JVM default locale. The English fallback is reached when the Country
    // lookup, or its English locale, gives null.
    val explicit = locale ?: Locale.getDefault()
    return explicit?.let {
        // With null capabilities the supported languages are empty, so the locale always goes
        // through its Country and then falls back to English.
        if (it.language in supportedLanguages()) it
        else Country.Countries.get(it)?.locale(Locale.ENGLISH.language)
    } ?: Locale.ENGLISH
}

/** @see [supportedLocale] */
public fun Capabilities?.supportedLocale(store: Store?): Locale =
    supportedLocale(store?.country?.locale())

/** Whether the given action class is supported. */
public operator fun Capabilities?.contains(action: Class<Action<*>>): Boolean =
    this != null && this.contains(action)

/** Whether the given [Privilege] is granted. */
public operator fun Capabilities?.contains(privilege: Privilege): Boolean =
    this != null && this.contains(privilege)

/** The [Set] of [Country] instances of the supported locales. */
public fun Capabilities?.supportedCountries(): Set<Country> =
    this?.supportedLocales?.mapNotNullTo(LinkedHashSet()) { locale -> Country.Countries.get(locale) } ?: emptySet()

/** The [Set] of non-blank languages of the supported locales. */
public fun Capabilities?.supportedLanguages(): Set<String> =
    this?.supportedLocales?.mapNotNullTo(LinkedHashSet()) { locale -> locale.language.takeUnless { it.isBlank() } } ?: emptySet()

/** Collects and returns each supported localized [Locale] [name][Locale.getDisplayLanguage] as [language][Locale.getLanguage] to name. */
@JvmOverloads
public fun Capabilities?.supportedLanguageNames(displayName: Boolean = false): Map<String, String> =
    this?.supportedLocales?.associate { locale ->
        (if (displayName) locale.toString() else locale.language) to
            (if (displayName) locale.getDisplayName(locale) else locale.getDisplayLanguage(locale)).capitalize(locale)
    } ?: emptyMap()

/**
 * Returns the sorted language tags of the supported locales, plus the tag of each supported language
 * (with [all], only of those languages having more than one locale) and the English tag.
 */
@JvmOverloads
public fun Capabilities?.supportedLanguageTags(all: Boolean = false): Set<String> {
    // A null receiver yields an empty set, without the English tag.
    if (this == null) return emptySet()
    // For locales da-DK, en-GB and en-US, all = false gives da, da-DK, en, en-GB and en-US. all =
    // true drops da, because only en has more than one locale. The English tag is always added,
    // and the sorted set removes duplicates.
    return (supportedLocales.map { locale -> locale.toLanguageTag() } +
        supportedLocales.groupBy { locale -> locale.language }.filterValues { locales -> locales.size > if (all) 1 else 0 }.keys.map { language ->
            Locale(language).toLanguageTag()
        } + Locale.ENGLISH.toLanguageTag()).toSortedSet()
}

/**
 * The [Locale] to default to. Returned only if [Store.country] and its associated [Country.locale] are non-`null`
 * and the [Locale.getLanguage] is not blank.
 *
 * Note that the [supportedLocale] of a [Capabilities] instance can differ from this locale.
 */
public fun Capabilities?.defaultLocale(): Locale? =
    this?.store?.country?.locale()?.takeIf { locale -> !locale.language.isNullOrBlank() }

/** The [defaultLocale], else the given [locale]. */
public fun Capabilities?.defaultLocale(locale: Locale?): Locale? =
    defaultLocale() ?: locale

/** The [Currency] of the [Store.country], if any. */
public fun Capabilities?.defaultCurrency(): Currency? =
    this?.store?.country?.currency()

/** The [defaultCurrency], else the currency of [unknown]. */
public fun Capabilities?.defaultCurrency(unknown: Any?): Currency =
    defaultCurrency() ?: Currencies.of(unknown)

/**
 * Gets the [currency] if it is one of the [Capabilities.supportedCurrencies], else the currency of [unknown].
 */
public fun Capabilities?.currency(currency: Any?, unknown: Any?): Currency =
    Currencies.get(currency)?.let { found -> this?.supportedCurrencies?.firstOrNull { it == found } }
        ?: Currencies.of(unknown)

/** Parses the trimmed language tag, returning [unknown] if it is `null`, blank or cannot be parsed. */
public fun String?.toLocale(unknown: Locale? = null): Locale? {
    // Null and blank tags give unknown without parsing. Otherwise the tag is trimmed first.
    if (this != null && !isBlank()) {
        return try {
            Locale.Builder().setLanguageTag(trim()).build()
        } catch (e: Exception) {
            unknown
        }
    }
    return unknown
}

/** Connects and relays whether the resulting capabilities are ready to the [callback]. */
public fun Client.ready(callback: CallerCallback<Boolean?>): Unit =
    clientManager.ready(callback)

/**
 * Null when the client, its manager or its capabilities are null, or when there is no readiness.
 */
@HandledThread
public fun Client?.ready(): Boolean? = this?.clientManager.ready()

@HandledThread
public fun ClientManager?.ready(): Boolean? = this?.capabilities.ready()

/** Connects and relays whether the resulting capabilities are ready to the [callback]. */
public fun ClientManager.ready(callback: CallerCallback<Boolean?>) {
    // The callback receives null when connecting yields no capabilities, together with the
    // failure, if any.
    connect { capabilities, failure ->
        callback.invoke(capabilities.ready(), failure)
    }
}

public fun Client.readiness(callback: CallerCallback<Readiness?>): Unit =
    clientManager.readiness(callback)

/** Connects and relays the resulting [Readiness] to the [callback]. */
public fun ClientManager.readiness(callback: CallerCallback<Readiness?>) {
    // Readiness is null when connecting yields no capabilities.
    connect { capabilities, failure ->
        callback.invoke(capabilities?.readiness, failure)
    }
}

/**
 * False when the client, its manager or its capabilities are null.
 */
public operator fun Client?.contains(privilege: Privilege): Boolean =
    this?.clientManager.contains(privilege)

public operator fun Client?.contains(action: Class<Action<*>>): Boolean =
    this?.clientManager.contains(action)

public operator fun ClientManager?.contains(privilege: Privilege): Boolean =
    this?.capabilities.contains(privilege)

public operator fun ClientManager?.contains(action: Class<Action<*>>): Boolean =
    this?.capabilities.contains(action)

/** Adds the supported application ids to [c]. */
public fun <C : MutableCollection<String>> Capabilities?.cardApplicationIds(c: C): C =
  c.also { it += this?.supportedApplicationIds?.keys ?: emptyList() }

/** The card name of the given application id, if supported. */
public fun Capabilities?.cardName(applicationId: String?): String? =
  this?.get(applicationId)?.name

/** Adds the card names of the supported application ids to [c]. */
public fun <C : MutableCollection<String>> Capabilities?.cardNames(c: C): C =
  c.also { it += this?.supportedApplicationIds?.map { it.value.name } ?: emptyList() }

/** The card scheme of the given application id, if supported. */
public fun Capabilities?.cardScheme(applicationId: String?): String? =
  this?.get(applicationId)?.scheme

/** @see [cardApplicationIds] */
public fun Capabilities?.cardApplicationIds(): LinkedHashSet<String> =
  cardApplicationIds(LinkedHashSet())

/** Adds the non-`null` card schemes of the supported application ids to [c]. */
public fun <C : MutableCollection<String>> Capabilities?.cardSchemes(c: C): C =
  c.also { it += this?.supportedApplicationIds?.mapNotNull { it.value.scheme } ?: emptyList() }

/** @see [cardSchemes] */
public fun Capabilities?.cardSchemes(): LinkedHashSet<String> =
  cardSchemes(LinkedHashSet())

/** @see [cardNames] */
public fun Capabilities?.cardNames(): LinkedHashSet<String> =
  cardNames(LinkedHashSet())

/** @see [supportedLocale] */
public fun Capabilities.supportedLocale(): Locale =
  supportedLocale(store)

/** Destructuring support for [Readiness]. */
public operator fun Readiness.component1(): Boolean = ready

/**
 * The componentN order fixes the destructuring positions: ready, authenticated, configured,
 * quarantined, locked, created. Reordering changes what callers unpack.
 */
public operator fun Readiness.component2(): Boolean = authenticated

public operator fun Readiness.component3(): Boolean = configured

public operator fun Readiness.component4(): Boolean = quarantined

public operator fun Readiness.component5(): Boolean = locked

public operator fun Readiness.component6(): Long = created

/** What a [readiness] callback does with the capabilities of the connection. */
public fun invokeWithReadiness(callback: CallerCallback<Readiness?>, capabilities: Capabilities?, failure: Failure?): Unit =
  callback.invoke(capabilities?.readiness, failure)

/** What a [ready] callback does with the capabilities of the connection. */
public fun invokeWithReady(callback: CallerCallback<Boolean?>, capabilities: Capabilities?, failure: Failure?): Unit =
  callback.invoke(capabilities.ready(), failure)
