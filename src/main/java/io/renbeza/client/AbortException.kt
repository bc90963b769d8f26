package io.renbeza.client

import java.util.concurrent.CancellationException

/**
 * Cancels a coroutine of the SDK for an abort; the request is aborted with [detailedCode] and
 * [reason].
 */
class AbortException(val detailedCode: Int, val reason: String?) : CancellationException(reason ?: "abort: $detailedCode")
