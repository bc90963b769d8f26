package io.renbeza.client

import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.RenbezaApp

/**
 * A failure is an Output and can be converted to a FailureException for Result and
 * CompletableFuture completion.
 */
interface Failure : Output {

    /** The code of the error that describes the cause of the failure. */
    val code: Int

    /** An detailed code, if available, of the error that describes [code] in more detail. */
    val detailedCode: Int?

    /** The human readable error message of the failure. */
    val message: String

    /** The human readable failure message, if any. */
    @Compatibility(operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.NULL, version = "1.7.0")
    val failureMessage: String?

    /** The error that caused the failure, if any. */
    val error: Throwable?

    val value: Any?

    fun raiseFailureException(request: Request? = null): Nothing?

    /** The tier in which the failure originated. */
    val origin: Tier

    /** The identifier of the request on the caller that caused this failure, if any. */
    val requestCode: Long?

    /** The identifier of the request on the host that caused this failure, if any. */
    val requestId: String?

    /** The identifier of the callback on the caller that caused this failure, if any. */
    val callbackId: Int?

    fun asFailureException(): FailureException

    /**
     * Same conversion as above, with the given request added for context.
     */
    fun asFailureException(request: Request?): FailureException

    /** The version of this object type. */
    val version: String

    /**
     * outcomeOf calls this with the requested result type to recover a value when an outcome has
     * no result.
     */
    operator fun <R> get(type: Class<R>): R?

    val fullVersion: String

    override fun immutable(): Boolean

    override fun <T> toOutput(type: OutputType<T>, limit: Int?, indent: Int?, indentFirstLine: String?): T
}
