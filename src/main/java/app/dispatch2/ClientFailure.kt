@file:JvmName("ClientFailures")

package app.dispatch2

/** A failure made by the client itself. */
typealias ClientFailure = FailureImpl

/**
 * A local failure with its code, detailed code ([error]), level and message.
 */
fun ClientFailure(code: Int, error: Int, level: Int, message: String): FailureImpl =
    FailureImpl(null, null, null, code, error, level, null, message, null, 3471)
