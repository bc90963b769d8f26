/*
 * Top-level request helpers, exposed to Java as RequestUtil: time since last update, label–text
 * pairs, capitalization, tier and RequestHandler creation.
 */
@file:JvmName("RequestUtil")

package io.renbeza.client

import io.renbeza.client.meta.HandledThread

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * A null request gives null; updated 90,000 ms ago with TimeUnit.SECONDS, convert truncates to 90.
 */
@JvmOverloads
fun Request?.sinceLastUpdate(timeUnit: TimeUnit = TimeUnit.MILLISECONDS): Long? =
    this?.let { timeUnit.convert(System.currentTimeMillis() - it.updated, TimeUnit.MILLISECONDS) }

@JvmOverloads
fun textOf(label: String? = null, text: String): Pair<String?, String> = Pair(label, text)

internal fun String.capitalize(locale: Locale) = replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(locale) else char.toString() }

val Request.tier: Tier get() = action.tier

fun requestHandlerOf(
    @HandledThread onRequest: RequestHandlerOnRequest? = null,
    @HandledThread onRequestOptions: RequestHandlerOnRequestOptions
): RequestHandler {
    return RequestHandler.of(onRequest, onRequestOptions)
}
