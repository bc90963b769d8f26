/*
 * Adds destructuring and indexed access to Processed records, and looks up a Processed by the
 * request id carried in an Intent or a Request. The components follow the record's fields in
 * order, from request id through the three phase stats to cancellable.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import kotlin.collections.sorted

import android.content.Intent

import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.CallbackStats

import java.util.concurrent.TimeUnit

public operator fun Processed.component1(): String = requestId

public operator fun Processed.component2(): Long? = requestCode

public operator fun Processed.component3(): RequestState = state

public operator fun Processed.component4(): Class<out Action<*>> = action

public operator fun Processed.component5(): CallbackStats = waitStats

public operator fun Processed.component6(): CallbackStats = execStats

public operator fun Processed.component7(): CallbackStats = respStats

public operator fun Processed.component8(): Boolean = cancellable

/**
 * Merges one key's entries from the wait, exec and resp stats into a single list in natural order.
 */
public inline operator fun Processed.get(key: Int): List<CallbackStat> = (waitStats[key] + execStats[key] + respStats[key]).sorted()

/**
 * Only these three names are accepted; any other key throws.
 */
public inline operator fun Processed.get(key: String): CallbackStats = when (key) {
    "wait" -> waitStats
    "exec" -> execStats
    "resp" -> respStats
    else -> throw IllegalArgumentException("!$key")
}

@JvmOverloads
public fun Requests.processed(intent: Intent?, timeout: Long = 2L, unit: TimeUnit = TimeUnit.MINUTES): Processed {
    // A null intent skips the read and looks up a null request id; otherwise the id extra is read
    // with the given timeout, two minutes by default.
    val requestId = intent?.let { Request.getString(it, "RENBEZA_REQUEST_ID", timeout, unit) }
    return processed(requestId)
}

public inline fun Requests.processed(requestor: Request?): Processed = processed(requestor?.id)
