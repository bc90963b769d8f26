/*
 * Holds the options of one request, each read and written under this object's monitor. A lockLevel
 * that only ever rises decides which setters may still change their value. Every setter goes
 * through checkLocked with its own level: level-0 options freeze once lockLevel passes 0, and
 * level-1 options freeze once it reaches 2. At lockLevel 2 the options also report disposed and
 * immutable. copyInto moves set values into a fresh instance, and the output methods all serialise
 * through ClientFactory.writeRequestOptions with different writers.
 */
package app.dispatch2

import actions.BundleUpdate
import android.content.ComponentName
import android.os.PersistableBundle
import app.ipc.RequestInfo
import client.internal.ClientSupport
import client.internal.Disposable
import factory.ClientFactory
import format.Formatter2 as Formatter
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.RequestOptions
import kotlin.jvm.internal.Ref
import java.util.Locale

internal open class RequestOptionsImpl(
    val requestInfo: RequestInfo,
) : RequestOptions, ResultMapper, Disposable {

    override val requestId: String = requestInfo.name

    @JvmField var lockLevel = 0

    var sharedState: Any? = null

    var sharedFlag: Boolean? = false

    /**
     * The level never goes down: with a current level of 1, a request for 0 keeps 1. With
     * recreate, the result is a new instance filled by copyInto after this one's level was raised.
     */
    open fun setLockLevel(level: Int, recreate: Boolean): RequestOptionsImpl {
        synchronized(this) {
            val current = lockLevel
            lockLevel = if (level < current) current else level
        }
        return if (recreate) copyInto(RequestOptionsImpl(requestInfo))
        else this
    }

    // Applies the update while the lock level permits it; beyond that, only an unchanged value is accepted.
    fun checkLocked(level: Int, act: Any?, old: Any?, block: () -> Unit) {
        synchronized(this) {
            // Inside block, the synchronized getters re-enter the same monitor, which the JVM
            // allows.
            if (lockLevel <= level) {
                block()
                return
            }
            // Example at lockLevel 1: setting token to its current value passes silently, while a
            // different value raises failure 310/240.
            if (act != old) {
                FailureImpl(null, null, null, 310, 240, 0, null, "request options locked: ${act} != ${old}", null, 3535)
                    .raiseFailureException()
            }
        }
    }

    var appLocaleValue: Locale? = null

    var defaultLocale: Locale? = null

    /**
     * Null when both fields are equal, both null included, so the appLocale getter falls back to
     * appLocaleValue.
     */
    fun effectiveLocale(): Locale? = if (defaultLocale == appLocaleValue) null else defaultLocale

    /**
     * The setter writes defaultLocale and compares against effectiveLocale; appLocaleValue is left
     * unchanged.
     */
    override var appLocale: Locale?
        get() = synchronized(this) { effectiveLocale() ?: appLocaleValue }
        set(value) = checkLocked(1, value, effectiveLocale()) { defaultLocale = value }

    override var compatibility: ClientCompatibility? = null
        get() = synchronized(this) { field }
        set(value) = checkLocked(0, value, compatibility) { field = value }

    override var token: String? = null
        get() = synchronized(this) { field }
        set(value) = checkLocked(0, value, token) { field = value }

    /**
     * Another name for posData, with the same lock check.
     */
    override var appData: PersistableBundle?
        get() = posData
        set(value) {
            posData = value
        }

    /** The pool over the POS data that RequestTask2 kind 2 puts single entries through. */
    @JvmField var posDataPool: bundles.ObjectPool? = null

    override var posData: PersistableBundle? = null
        get() = synchronized(this) { field }
        set(value) = checkLocked(1, value, posData) { field = value }

    /**
     * act and old are the same value, so this never raises: at lockLevel 2 the call quietly leaves
     * the bundle unchanged.
     */
    override fun posData(key: String, value: Any?): RequestOptions {
        val bundle = Ref.ObjectRef<PersistableBundle?>()
        val current = posData
        bundle.element = current
        checkLocked(1, current, current, BundleUpdate(bundle, this, key, value, 2) as () -> Unit)
        return this
    }

    override var resumedDeadline: Long? = null
        get() = synchronized(this) { field }
        set(value) = checkLocked(1, value, resumedDeadline) { field = value }

    override var processingUpdates: Boolean? = null
        get() = synchronized(this) { field }
        set(value) = checkLocked(0, value, processingUpdates) { field = value }

    override var switchBackTimeout: Long? = null
        get() = synchronized(this) { field }
        set(value) = checkLocked(0, value, switchBackTimeout) { field = value }

    override var activityToResume: ComponentName? = null
        get() = synchronized(this) { field }
        set(value) = checkLocked(0, value, activityToResume) { field = value }

    /**
     * Copies only values that are set, except processingUpdates, which is copied even when null.
     * Each write goes through the copy's own lock check, so a copy that is already locked can
     * raise. sharedState is not copied, and defaultLocale is copied only when it differs from
     * appLocaleValue.
     */
    open fun copyInto(copy: RequestOptionsImpl): RequestOptionsImpl {
        activityToResume?.let { copy.activityToResume = it }
        val flag = synchronized(this) { sharedFlag }
        if (flag != null) {
            val current = synchronized(this) { sharedFlag }
            copy.checkLocked(0, current, copy.sharedFlag) { copy.sharedFlag = current }
        }
        compatibility?.let { copy.compatibility = it }
        token?.let { copy.token = it }
        effectiveLocale()?.let { copy.defaultLocale = it }
        appLocaleValue?.let { copy.appLocaleValue = it }
        switchBackTimeout?.let { copy.switchBackTimeout = it }
        resumedDeadline?.let { copy.resumedDeadline = it }
        posData?.let { copy.posData = it }
        copy.processingUpdates = processingUpdates
        return copy
    }

    override fun immutable(): Boolean = synchronized(this) { getDisposed() }

    /**
     * Reads lockLevel without taking the monitor; immutable wraps it in the lock.
     */
    override fun getDisposed(): Boolean = lockLevel == 2

    override fun toString(): String = Formatter.describe(
        this, "RequestOptions",
        arrayOf(compatibility, processingUpdates, switchBackTimeout, appLocale, activityToResume?.className, posData),
        false,
    )

    open fun toShortString(): String = Formatter.describe(
        this, "RequestOptions", arrayOf(compatibility, processingUpdates, switchBackTimeout), false,
    )

    override fun mapResult(output: OutputBuilder, indices: Int?): OutputBuilder {
        ClientFactory.writeRequestOptions(output, this)
        return output
    }

    open fun toCsv(indices: Int?): String = CsvWriter(null, indices, 13).also { ClientFactory.writeRequestOptions(it, this) }.build() as String

    open fun toJson(): String = JsonWriter(3, null).also { ClientFactory.writeRequestOptions(it, this) }.build() as String

    open fun toBundle(): PersistableBundle = BundleOutput(3, null).also { ClientFactory.writeRequestOptions(it, this) }.build() as PersistableBundle

    /**
     * Output types that none of the listed cases match go to ClientSupport.convertOutput with all
     * the formatting arguments.
     */
    override fun <V : Any?> toOutput(type: OutputType<V>, indices: Int?, scale: Int?, prefix: String?): V = when (type.delegate()) {
        OutputTypes.STRING -> toString() as V
        OutputTypes.SHORT_STRING -> toShortString() as V
        OutputTypes.JSON -> toJson() as V
        OutputTypes.CSV -> toCsv(indices) as V
        OutputTypes.BUNDLE -> toBundle() as V
        else -> ClientSupport.convertOutput(type, this, indices, scale, prefix) as V
    }
}
