@file:JvmName("ClientFunctions")

package client.internal

import app.dispatch.CurrencyFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

/**
 * A pool of up to [size] daemon threads named "[name]-1", "[name]-2"... Idle threads end after a
 * minute, so an idle client keeps no threads.
 */
fun newThreadPool(size: Int, name: String): ExecutorService {
    val count = AtomicInteger()
    val factory = ThreadFactory { runnable ->
        Thread(runnable, name + "-" + count.incrementAndGet()).apply { isDaemon = true }
    }
    return ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, LinkedBlockingQueue(), factory).apply {
        allowCoreThreadTimeOut(true)
    }
}

/** The shared formatter of amounts and dates for [locale]. */
fun currencyFormatter(locale: Locale): CurrencyFormatter {
    @Suppress("UNCHECKED_CAST")
    val cache = CurrencyFormatter.cache as java.util.concurrent.ConcurrentHashMap<Locale, CurrencyFormatter>
    return cache.getOrPut(locale) { CurrencyFormatter(locale) }
}

/** Runs [block] holding [lock]. */
inline fun <T> locked(lock: Lock, block: () -> T): T = lock.withLock(block)
