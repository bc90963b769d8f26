/*
 * Declares the settings a request carries, combining point-of-sale data from Pos with conversion
 * through Output. Several properties carry Compatibility annotations that state, for app versions
 * below the given one, whether the setting is unsupported or falls back to a default behaviour.
 * appLocale resolves a language code through Country.Countries into a Locale, and setAppLocale
 * forwards to it.
 */
package io.renbeza.client

import android.content.ComponentName
import android.os.PersistableBundle

import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Pos
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.RenbezaApp

import java.util.Locale

interface RequestOptions : Pos, Output {

    var compatibility: ClientCompatibility?
    override var posData: PersistableBundle?

    val requestId: String?

    @Compatibility(note = "no updates", operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.UNSUPPORTED, version = "1.4.2")
    var processingUpdates: Boolean?

    var appData: PersistableBundle?

    @Compatibility(note = "partial support", operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.UNSUPPORTED, version = "1.8.0")
    var appLocale: Locale?

    fun setAppLocale(languageCode: Any?) = appLocale(languageCode)

    // Uses the locale of the matching country, or clears the locale when no country matches.
    @Compatibility(note = "partial support", operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.UNSUPPORTED, version = "1.8.0")
    fun appLocale(languageCode: Any?) {
        // The argument is passed untyped to Country.Countries.get, so what counts as a match,
        // including for a null code, is decided there.
        appLocale = Country.Countries.get(languageCode)?.locale()
    }

    var token: String?

    @Compatibility(note = "Extras.EXTRA_POS_DATA, Extras.EXTRA_TIME", operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.UNSUPPORTED, version = "1.9.0")
    var activityToResume: ComponentName?

    @Compatibility(note = "manual switch back required", operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.UNSUPPORTED, version = "1.7.0")
    @Compatibility(note = "coerced 6s minimum for any outcome", operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.DEFAULT, version = "1.9.0")
    @Compatibility(note = "coerced 3s minimum success, 6s for failure", operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.DEFAULT, version = "2.2.4")
    var switchBackTimeout: Long?

    var resumedDeadline: Long?

    fun posData(key: String, value: Any?): RequestOptions

    override fun immutable(): Boolean

    /**
     * Implementations return a value of type T for the given OutputType; major, minor and
     * qualifier are all nullable, so a caller may leave any of them out.
     */
    override fun <T> toOutput(type: OutputType<T>, major: Int?, minor: Int?, qualifier: String?): T
}
