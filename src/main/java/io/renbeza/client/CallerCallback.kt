package io.renbeza.client

/**
 * Receives the result of a call, or the failure that ended it.
 */
fun interface CallerCallback<T> {

    operator fun invoke(result: T?, failure: Failure?)

}
