package io.renbeza.client

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import format.Formatter2 as RequestFormat
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp
import java.util.concurrent.TimeUnit

/**
 * Object responsible for processing an [Action].
 */
interface Request : Chunkable, LogProvider, Output {

    /**
     * Returns the current state of this request.
     */
    val state: RequestState

    /**
     * Returns the identifier of this request.
     */
    val id: String

    /**
     * Returns this request's action.
     */
    val action: Action<*>

    /**
     * Returns the action of this request.
     */
    fun <R, T : Action<R>> action(): T

    /**
     * Returns the manager of this request.
     */
    val manager: Manager<out Action<*>>

    /**
     * Logger of this request, taken from its manager.
     */
    override val log: Logger
        get() = manager.log

    /**
     * Returns this request's specific capabilities.
     */
    val capabilities: Capabilities

    /**
     * Returns the Android intent request code.
     */
    val requestCode: Long?

    /**
     * Returns if this request is read only or not.
     */
    val readOnly: Boolean

    /**
     * Returns the request options of this request.
     */
    fun <T : RequestOptions> options(): T

    /**
     * Returns the request options of this request.
     */
    val options: RequestOptions

    /**
     * Returns when an abort of this request was attempted, if any.
     */
    val abortAttempted: Long?

    /**
     * Returns the callback currently being dispatched, if any.
     */
    val dispatchingCallback: Int?

    /**
     * Aborts this request with the given code and optional reason.
     */
    fun abort(code: Int, reason: String? = null): Boolean

    /**
     * Time in milliseconds at which this request object was created.
     */
    val created: Long

    /**
     * Returns last time in milliseconds when this request was updated.
     */
    val updated: Long

    /**
     * Returns the duration of the request in milliseconds, if known.
     */
    val duration: Long?

    /**
     * Returns the time in milliseconds when the request was processed, if known.
     */
    val processed: Long?

    /**
     * Returns if this request must remain in the background.
     */
    val mustRemainInBackground: Boolean

    /**
     * Processes this request.
     */
    fun process(): Boolean

    override fun processChunk(chunk: ChunkedList.Chunk): Boolean

    override fun immutable(): Boolean

    override fun <T> toOutput(type: OutputType<T>, indent: Int?, limit: Int?, prefix: String?): T

    companion object Extras {

        /**
         * Unique key to indicate/store the current request state in an intent.
         */
        const val EXTRA_REQUEST_STATE = "RENBEZA_REQUEST_STATE"

        /**
         * Unique key to indicate/store the current request identifier in an intent.
         */
        const val EXTRA_REQUEST_ID = "RENBEZA_REQUEST_ID"

        /**
         * Unique key to indicate/store the current date and time in an intent.
         */
        @Compatibility(
                operator = RenbezaApp.LessThan,
                outcome = Outcome.NULL,
                version = "1.9.0"
        )
        /**
         * Bundle.getLong returns 0 for a missing key, so the helpers below treat a zero time the
         * same as no time at all.
         */
        const val EXTRA_TIME = "RENBEZA_TIME"

        /**
         * Unique key to indicate/store POS data.
         */
        @Compatibility(
                operator = RenbezaApp.LessThan,
                outcome = Outcome.NULL,
                version = "1.9.0"
        )
        const val EXTRA_POS_DATA = "RENBEZA_POS_DATA"

        /**
         * Unique key to indicate/store a token.
         */
        const val EXTRA_TOKEN = "RENBEZA_TOKEN"

        /**
         * Unique key to indicate/store a UI locale.
         */
        const val EXTRA_LOCALE = "RENBEZA_LOCALE"

        /**
         * Extract the age of an intent from its time extra.
         *
         * @return null if the time extra is absent or zero
         */
        @JvmStatic
        @JvmOverloads
        fun age(intent: Intent?, unit: TimeUnit = TimeUnit.MINUTES): Long? = age(intent?.extras, unit)

        /**
         * Extract the age of a bundle from its time extra.
         *
         * @return null if the time extra is absent or zero
         */
        @JvmStatic
        @JvmOverloads
        fun age(bundle: Bundle?, unit: TimeUnit = TimeUnit.MINUTES): Long? =
                bundle?.getLong(EXTRA_TIME)?.takeIf { it != 0L }?.let { unit.convert(System.currentTimeMillis() - it, TimeUnit.MILLISECONDS) }

        /**
         * See [getBundle].
         */
        @JvmStatic
        @JvmOverloads
        fun getBundle(intent: Intent?, key: String, deadline: Long = 2, unit: TimeUnit = TimeUnit.MINUTES): PersistableBundle? =
                getBundle(intent?.extras, key, deadline, unit)

        /**
         * Returns the bundle value associated with [key], if the bundle is not older than [deadline].
         *
         * @param deadline time in [unit] before the value is discarded
         * @return null if the time extra is absent, the value is missing or has expired
         */
        @JvmStatic
        @JvmOverloads
        fun getBundle(bundle: Bundle?, key: String, deadline: Long = 2, unit: TimeUnit = TimeUnit.MINUTES): PersistableBundle? {
            // The time extra gates every read: with no time extra, age is null and the value is
            // never returned.
            val age = age(bundle, unit)

            // The deadline is inclusive, and TimeUnit.convert truncates. With the default of 2
            // minutes, a bundle 2 min 59 s old has age 2 and is accepted, while one 3 minutes old
            // is not. A time in the future gives a negative age, which also passes.
            return if (age != null && age <= deadline) try {
                // The safe cast turns a value of another Parcelable type into null. Any throwable
                // raised while reading the bundle also ends as null.
                bundle?.getParcelable<Parcelable>(key) as? PersistableBundle
            } catch (err: Throwable) {
                null
            } else {
                null
            }
        }

        /**
         * See [getLong].
         */
        @JvmStatic
        @JvmOverloads
        fun getLong(intent: Intent?, key: String, deadline: Long = 2, unit: TimeUnit = TimeUnit.MINUTES): Long? =
                getLong(intent?.extras, key, deadline, unit)

        /**
         * Returns the long value associated with [key], if the bundle is not older than [deadline].
         *
         * @param deadline time in [unit] before the value is discarded
         * @return null if the time extra is absent, the value is missing or has expired
         */
        @JvmStatic
        @JvmOverloads
        fun getLong(bundle: Bundle?, key: String, deadline: Long = 2, unit: TimeUnit = TimeUnit.MINUTES): Long? {
            val age = age(bundle, unit)

            // Reading through Number means an Int or Short stored under the key is widened rather
            // than rejected. Bundle.getLong would also return 0 for a missing key, which would
            // look like a real value.
            return if (age != null && age <= deadline) try {
                (bundle?.get(key) as? Number)?.toLong()
            } catch (err: Throwable) {
                null
            } else {
                null
            }
        }

        /**
         * See [getString].
         */
        @JvmStatic
        @JvmOverloads
        fun getString(intent: Intent?, key: String, deadline: Long = 2, unit: TimeUnit = TimeUnit.MINUTES): String? =
                getString(intent?.extras, key, deadline, unit)

        /**
         * Returns the string value associated with [key], if the bundle is not older than [deadline].
         *
         * @param deadline time in [unit] before the value is discarded
         * @return null if the time extra is absent, the value is missing or has expired
         */
        @JvmStatic
        @JvmOverloads
        fun getString(bundle: Bundle?, key: String, deadline: Long = 2, unit: TimeUnit = TimeUnit.MINUTES): String? {
            val age = age(bundle, unit)

            return if (age != null && age <= deadline) try {
                // Bundle.getString returns null both for a missing key and for a value that is not
                // a String.
                bundle?.getString(key)
            } catch (err: Throwable) {
                null
            } else {
                null
            }
        }

        /**
         * See [toString].
         */
        @JvmStatic
        @JvmOverloads
        fun toString(intent: Intent?, deadline: Long = 2, unit: TimeUnit = TimeUnit.MINUTES, exposePOSData: Boolean = true): String? =
                toString(intent?.extras, deadline, unit, exposePOSData)

        /**
         * Return a short human readable string of the request extras of a bundle, falling back to
         * [Bundle.toString] if there is no request identifier or formatting fails.
         */
        @JvmStatic
        @JvmOverloads
        fun toString(bundle: Bundle?, deadline: Long = 2, unit: TimeUnit = TimeUnit.MINUTES, exposePOSData: Boolean = true): String? = try {
            // Without a request identifier the bundle is not treated as request extras, and the
            // result falls back to Bundle.toString.
            val ID = bundle?.getString(EXTRA_REQUEST_ID)
            if (bundle != null && ID != null) {
                // POS data appears in the output only when exposePOSData is set.
                val POS = if (exposePOSData) bundle.getParcelable<Parcelable>(EXTRA_POS_DATA) as? PersistableBundle else null
                val STATE = bundle.getString(EXTRA_REQUEST_STATE)
                val EPOCH = bundle.getLong(EXTRA_TIME)
                // TIME is null when there is no time extra, matching how age treats zero.
                val TIME = EPOCH.takeIf { it != 0L }?.let { RequestFormat.formatTime(it) }
                val AGE = bundle.getLong(EXTRA_TIME).takeIf { it != 0L }?.let { unit.convert(System.currentTimeMillis() - it, TimeUnit.MILLISECONDS) }
                val TOKEN = bundle.getString(EXTRA_TOKEN)
                val LOCALE = bundle.getString(EXTRA_LOCALE)

                // The flag is true once the age reaches the deadline, so age == deadline counts.
                // It is false when there is no time extra.
                RequestFormat.formatExtras(bundle, arrayOf<Any?>(ID, STATE, TIME, AGE, TOKEN, LOCALE, POS), age(bundle, unit)?.let { it >= deadline } == true)
            } else {
                null
            }
        } catch (err: Throwable) {
            // Any failure here yields null, which the elvis replaces with bundle.toString(). For a
            // null bundle the result stays null.
            null
        } ?: bundle?.toString()

    }

}
