@file:JvmName("FailureHandlerUtil")

package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * A [FailureHandler] that forwards to [onFailure]; a FailureHandler is returned as it is.
 */
fun failureHandlerOf(@HandledThread onFailure: FailureHandlerOnFailure): FailureHandler =
    onFailure as? FailureHandler ?: object : FailureHandler {

        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) =
            onFailure.onFailure(manager, request, failure)

        override fun toString() = "FailureHandler[" + System.identityHashCode(this) + "]"

    }

/** @see failureHandlerOf */
@JvmName("toFailureHandler")
fun FailureHandlerOnFailure.failureHandlerOf(): FailureHandler = failureHandlerOf(this)
