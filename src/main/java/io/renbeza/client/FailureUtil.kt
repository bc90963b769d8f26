package io.renbeza.client

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Looks into failures, the exceptions carrying them, their causes and outcomes.
 */
object FailureUtil {

    /**
     * The innermost failure that [value] leads to: a failure's error is followed while it leads to
     * another failure, through FailureExceptions, exception causes, outcomes and results. Null if
     * there is no failure on the way.
     */
    @JvmStatic
    fun rootCause(value: Any?): Failure? {
        var root: Failure? = null
        var current: Any? = value
        // Guards against a chain that leads back to itself.
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        while (current != null && seen.add(current)) {
            current = when (current) {
                is Failure -> {
                    root = current
                    current.error
                }
                is FailureException -> current.failure
                is Throwable -> current.cause
                is Outcome<*> -> current.failure
                is Result<*> -> current.exceptionOrNull()
                else -> null
            }
        }
        return root
    }

    /**
     * Whether [value], or a failure it leads to as in [rootCause], has one of [codes] as its code.
     */
    @JvmStatic
    fun hasFailureCode(value: Any?, vararg codes: Int): Boolean {
        var current: Any? = value
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        while (current != null && seen.add(current)) {
            current = when (current) {
                is Failure -> {
                    if (current.code in codes) return true
                    current.error
                }
                is FailureException -> current.failure
                is Throwable -> current.cause
                is Outcome<*> -> current.failure
                is Result<*> -> current.exceptionOrNull()
                else -> null
            }
        }
        return false
    }

}
