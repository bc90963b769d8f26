@file:JvmName("ClientFailures")

package app.dispatch2

/** A failure made by the client itself. */
typealias ClientFailure = FailureImpl

/**
 * A local failure with its code, detailed code ([error]), level and message.
 */
fun ClientFailure(code: Int, error: Int, level: Int, message: String, tier: io.renbeza.client.Tier? = null, exception: Throwable? = null): FailureImpl =
    FailureImpl(null, null, null, code, error, level, tier, message, exception)

/**
 * FailureImpl with Kotlin's named arguments (the Java class can't take them): no request, label
 * or attempts; a local failure unless [tier] says otherwise.
 */
fun FailureImpl(
    code: Int,
    detailedCode: Int? = null,
    tier: io.renbeza.client.Tier = io.renbeza.client.Tier.LOCAL,
    message: String? = null,
    error: Throwable? = null,
): FailureImpl = FailureImpl(null, null, null, code, detailedCode, 0, tier, message, error, 0)
