package io.renbeza.client

import java.util.concurrent.TimeUnit

/**
 * Readiness state of a client.
 */
interface Readiness : Output, Comparable<Readiness> {

    /**
     * Returns the time in milliseconds at which this readiness state was created.
     */
    val created: Long

    /**
     * Returns if the client is configured or not.
     */
    val configured: Boolean

    /**
     * Returns if the client is authenticated or not.
     */
    val authenticated: Boolean

    /**
     * Returns if the client is locked or not.
     */
    val locked: Boolean

    /**
     * Returns if the client is quarantined or not.
     */
    val quarantined: Boolean

    /**
     * Returns if the client is ready or not.
     */
    val ready: Boolean

    /**
     * Returns the "age" of this readiness instance in [unit].
     */
    fun age(unit: TimeUnit = TimeUnit.MINUTES): Long

    /**
     * Overrides the Output contract; callers can check this before treating the state as fixed.
     */
    override fun immutable(): Boolean

    /**
     * indent, limit and prefix are all nullable, so callers may leave any of them unset.
     */
    override fun <T> toOutput(type: OutputType<T>, indent: Int?, limit: Int?, prefix: String?): T

}
