package app.transaction2

import app.model.StoreImpl
import java.util.Locale

/**
 * The locale that a store adds to the supported ones.
 */
object LocaleSupport {

    /** The locale of the store's country when the supported locales lack it; null otherwise. */
    @JvmStatic
    fun resolve(store: StoreImpl?, locales: Collection<*>): Locale? {
        val locale = store?.country?.locale() ?: return null
        return if (locales.contains(locale)) null else locale
    }
}
