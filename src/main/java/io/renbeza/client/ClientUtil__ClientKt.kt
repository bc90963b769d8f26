/*
 * Resolves the client, failure and request handlers tied to ClientOptions, routes a Client's
 * actions to its transaction or config manager, and converts chars, bytes or hex text into int
 * arrays. The three resolvers fall back on one another, and each public entry point searches
 * deeper only once: nested calls pass searchDeeper = false, which stops the mutual calls after one
 * level. fromCharArray always hands its chars to RandomFiller for wiping, while the other
 * converters wipe their input only when scrub is set.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import client.internal.RandomFiller
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.transaction.TransactionAction
import java.nio.CharBuffer
import java.nio.charset.Charset

// Uses the configured client handler, else the options themselves, else (when searching deeper) the resolved request or failure handler.
internal fun resolveClientHandler(options: ClientOptions, searchDeeper: Boolean): ClientHandler? {
    // A configured handler wins over any role the options object itself plays.
    options.clientHandler?.let { return it }
    options.takeIf { it is ClientHandler }?.let {
        return it as ClientHandler
    }
    if (searchDeeper) {
        // Passing options as the object to exclude means the options are never returned as the
        // request handler here, and a found one is used only if it is also a ClientHandler.
        resolveRequestHandler(options, options, searchDeeper = false)?.let { if (it is ClientHandler) return it }
        resolveFailureHandler(options, searchDeeper = false)?.let { if (it is ClientHandler) return it }
    }
    return null
}

public fun ClientOptions.clientHandler(): ClientHandler? = resolveClientHandler(this, searchDeeper = true)

public fun ClientOptions.connectionHandler(): ClientHandler? = clientHandler()

// Value of the hex digit at index i: 0-9, A-F or a-f.
internal fun hexValueAt(cs: CharArray, i: Int): Int {
    // Compares code values: 'c' is 99, so 99 - 87 gives 12, and 'C' is 67, so 67 - 55 also gives
    // 12.
    val c: Int = cs[i].toInt()
    when (c) {
        in 48..57 -> return c - 48
        in 65..70 -> return c - 55
        in 97..102 -> return c - 87
    }
    throw IllegalArgumentException("'${c.toChar()}' != ${cs.describeCharAt(i)} ($i)")
}

public fun clientHandlerOf(@HandledThread onClient: (Client, Capabilities, Failure?) -> Unit): ClientHandler {
    return ClientHandler.of(onClient)
}

public fun connectionHandlerOf(@HandledThread onClient: (Client, Capabilities, Failure?) -> Unit): ClientHandler {
    return clientHandlerOf(onClient)
}

/**
 * Only FailureHandlerOnFailure objects are converted, through failureHandlerOf; anything else,
 * null included, gives null.
 */
internal fun Any?.failureHandlerFrom(): FailureHandler? = if (this is FailureHandlerOnFailure) failureHandlerOf() else null

// Uses the configured failure handler, else the options themselves, else (when searching deeper) the resolved request or client handler.
internal fun resolveFailureHandler(options: ClientOptions, searchDeeper: Boolean): FailureHandler? {
    options.failureHandler?.let { return it }
    options.failureHandlerFrom()?.let { return it }

    if (searchDeeper) {
        val requestHandler = resolveRequestHandler(options, options, searchDeeper = false)
        requestHandler.failureHandlerFrom()?.let { return it }
        return resolveClientHandler(options, searchDeeper = false).failureHandlerFrom()
    }

    return null
}

public fun ClientOptions.failureHandler(): FailureHandler? = resolveFailureHandler(this, searchDeeper = true)

public fun clientHandlerOf(@HandledThread onClient: (Client, Capabilities, Failure?) -> Unit, @HandledThread onFailure: (Client, Capabilities) -> Unit): ClientHandler {
    return ClientHandler.of(onClient, onFailure)
}

internal fun RequestHandler?.handlerOtherThan(other: Any?): RequestHandler? {
    // Identity, not equals, decides, so an equal but distinct handler is still returned.
    if (this === other) return null
    return this
}

// Turns this into a request handler, unless the result is the other object.
internal fun Any?.requestHandlerFrom(other: Any?): RequestHandler? {
    var requestHandler = this as? RequestHandler
    if (requestHandler == null) {
        val requestHandlerReq = this as? RequestHandlerOnRequest
        val requestHandlerOpt = this as? RequestHandlerOnRequestOptions
        if (requestHandlerReq != null || requestHandlerOpt != null) {
            // A partial implementation is still used: a missing options part falls back to a new
            // RequestOptionsHandler, while a missing request part goes in as null.
            requestHandler = requestHandlerOf(requestHandlerReq, requestHandlerOpt ?: RequestOptionsHandler())
        }
    }
    return requestHandler.handlerOtherThan(other)
}

internal fun resolveRequestHandler(options: ClientOptions, other: Any?, searchDeeper: Boolean): RequestHandler? {
    // Both the configured handler and the options themselves are dropped when they are the very
    // object other.
    options.requestHandler.handlerOtherThan(other)?.let { return it }
    options.requestHandlerFrom(other)?.let { return it }

    if (searchDeeper) {
        resolveFailureHandler(options, searchDeeper = false).requestHandlerFrom(other)?.let { return it }
        return resolveClientHandler(options, searchDeeper = false).requestHandlerFrom(other)
    }

    return null
}

/**
 * The default other is the options object, so options that are themselves a request handler are
 * skipped and the search moves on to the failure and client handlers.
 */
public fun ClientOptions.requestHandler(other: Any = this): RequestHandler? {
    return resolveRequestHandler(this, other, searchDeeper = true)
}

// Quotes the characters around index i, for error messages.
internal fun CharArray.describeCharAt(i: Int): String {
    val last = size - 1
    val n = 2
    // For size 10 and i = 1, start clamps to 0 and end is 3, so four chars appear, closed by ..'
    // since the array goes on.
    val start = (i - n).let { if (it < 0) 0 else it }
    val end = (i + n).let { if (it > last) last else it }
    val trimmed = slice(start..end)
    val p = if (start > 0) "'.." else "'"
    val s = if (end < last) "..'" else "'"
    return trimmed.joinToString(separator = "", prefix = p, postfix = s)
}

internal fun Request.processIfCreated(): Unit {
    if (state == RequestState.CREATED) process()
}

// Intentionally empty.
internal fun applyRequestOptions(request: Request, options: RequestOptions): Unit {
}

public fun <A> Client.call(action: A, requestCode: Long? = null): Boolean where A : Action<*>, A : RequestHandler {
    return requestFor(action, requestCode, RequestHandler2())
}

public fun Client.requestFor(action: Action<*>, requestCode: Long? = null, @HandledThread onRequest: RequestHandlerOnRequest): Boolean {
    // An action that is both TransactionAction and ConfigAction goes to the transaction manager,
    // and one that is neither throws.
    if (action is TransactionAction) {
        return transactionManager.requestFor(action, requestCode, onRequest)
    }
    if (action !is ConfigAction) throw IllegalArgumentException("!$action")
    return configManager.requestFor(action, requestCode, onRequest)
}

// The chars are always wiped; scrub also wipes the intermediate bytes.
public fun fromCharArray(chars: CharArray, scrub: Boolean = false): IntArray {
    // wrap shares the caller's array, so wiping charBuffer.array() below acts on the chars passed
    // in.
    val charBuffer = CharBuffer.wrap(chars)
    val byteBuffer = Charset.forName("UTF-8").encode(charBuffer)
    val bytes = ByteArray(byteBuffer.remaining()).also { byteBuffer.get(it) }
    RandomFiller.fillChars(charBuffer.array())
    byteBuffer.array()?.let { RandomFiller.SECURE_RANDOM.nextBytes(it) }
    return fromByteArray(bytes, scrub = scrub)
}

public fun fromByteArray(bytes: ByteArray, scrub: Boolean = false): IntArray {
    val ints = IntArray(bytes.size)
    var i = 0
    var j = 0
    // Bytes are sign-extended, so 0xC3 becomes -61; results lie in -128..127, unlike the 0..255 of
    // fromHexArray.
    while (i < bytes.size) ints[j++] = bytes[i++].toInt()
    if (scrub) RandomFiller.SECURE_RANDOM.nextBytes(bytes)
    return ints
}

public fun fromHexArray(chars: CharArray, scrub: Boolean = false): IntArray {
    val size = chars.size
    // Each value needs two digits, so odd lengths are rejected before anything is decoded.
    if (size % 2 != 0) throw IllegalArgumentException("!${chars.describeCharAt(0)} ($size)")

    val ints = IntArray(size / 2)

    var i = 0
    while (i < size) {
        val head = hexValueAt(chars, i)
        val tail = hexValueAt(chars, i + 1)
        // The first digit is the high nibble: "7f" gives 7 * 16 + 15 = 127.
        ints[i / 2] = head * 0x10 + tail
        i += 2
    }

    // Scrubbing runs only after every pair is decoded; a bad digit throws first and leaves the
    // chars unchanged.
    return ints.also { if (scrub) RandomFiller.fillChars(chars) }
}
