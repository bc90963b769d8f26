/*
 * Maps a client type and a constant name to a value object, preferring predefined entries and
 * otherwise building one from the name, with results remembered per key under the object's
 * monitor.
 */
package app.transaction2

import app.dispatch2.FailureImpl
import io.renbeza.client.Privilege
import io.renbeza.client.Privileges
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionCvms
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.TransactionTypes

object ConstantCache {

    // Keyed by "<class name>[<constant name>]"
    private val cache by lazy { mutableMapOf<String, Any>() }

    /**
     * Locking on the object keeps the read, build and insert on the plain mutable map atomic, so
     * concurrent callers get the same cached instance.
     */
    fun getConstant(type: Class<*>, name: String?): Any? = synchronized(this) {
        // A null name falls back to "UNKNOWN", sharing that name's cache entry.
        val n = name?.toString() ?: "UNKNOWN"
        // For example, TransactionType with "SALE" gives
        // "io.renbeza.client.domain.TransactionType[SALE]".
        val k = "${type.name}[$n]"
        cache[k] ?: run {
            // Any type not listed throws a failure carrying codes 310 and 105.
            val obj = when (type) {
                TransactionType::class.java -> TransactionTypeValue.TYPES_BY_NAME[n] ?: TransactionTypeValue(n)
                TransactionState::class.java -> TransactionStateValue.STATES_BY_NAME[n] ?: TransactionStateValue(n)
                TransactionCvm::class.java -> TransactionCvmLookup.byName[n] ?: TransactionCvmLookup(n)
                Privilege::class.java -> PrivilegeLookup.byName[n] ?: PrivilegeLookup(n)
                PaymentProcessor::class.java -> PaymentProcessorLookup.byName[n] ?: PaymentProcessorLookup(n)
                RenbezaKeyType::class.java -> RenbezaKeyTypeLookup.byName[n] ?: RenbezaKeyTypeLookup(n)
                else -> throw FailureImpl(null, null, null, 310, 105, 0, null, "!constant: $k", null, 0).asFailureException(null)
            }
            // Only NamedEntry results are cached; any other result is rebuilt on every call.
            if (obj is NamedEntry) cache[k] = obj
            obj
        }
    }
}
