/*
 * Base delegate that holds an action type and up to argCount positional arguments, tracking
 * problems in the `invalid` bitmask. Arguments are set through `arg` (1-based) and must come
 * before `initType`, because `arg` refuses all values once a type is set. The on* handlers mostly
 * forward to the request handler that the client options return for this delegate, while
 * onCallback and onSuccess throw unless overridden. Typed reads go through `getArg`, and
 * `toString` lists flagged arguments whenever the mask is non-zero.
 */
package io.renbeza.client

import app.dispatch2.CallbackIdFormatter
import app.dispatch2.Dispatcher
import app.dispatch2.RenbezaUtils as Errors
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.HandledThread
import client.internal.ClientSupport
import format.Formatter2 as Formatter

/**
 * argCount fixes the number of argument slots; indexes beyond it are accepted only with a null
 * value.
 */
open class ActionDelegate(private val argCount: Int) : CallbackDelegate() {

    /**
     * Each callOn* method throws AbstractMethodError with a fixed code until a subclass overrides
     * it.
     */
    @HandledThread
    open fun callOnRequest(request: Request) { throw AbstractMethodError("!d:300") }
    
    @HandledThread
    open fun callOnRequestOptions(request: Request, options: RequestOptions) { throw AbstractMethodError("!d:310") }
    
    @HandledThread
    open fun callOnProcessing(request: Request, message: String?) { throw AbstractMethodError("!d:330") }
    
    @HandledThread
    open fun callOnCallback(request: Request, data: Any?, chunk: ChunkedList.Chunk, callbackId: Int, callback: Action.Callback<out Any>) { throw AbstractMethodError("!dc:" + callbackId) }
    
    @HandledThread
    open fun callOnAbort(request: Request, locallyGenerated: Boolean, failure: Failure) { throw AbstractMethodError("!d:320") }
    
    @HandledThread
    open fun callOnResult(request: Request, data: Any?, failure: Failure?) { throw AbstractMethodError("!d:345") }
    
    @HandledThread
    open fun callOnComplete(manager: Manager<*>, responseCode: Long?, request: Request, result: Any?) { throw AbstractMethodError("!d:340") }
    
    @HandledThread
    open fun callOnFinal(manager: Manager<*>, responseCode: Long?, request: Request, result: Any?) { throw AbstractMethodError("!d:350") }
    
    @HandledThread
    open fun callOnFailure(manager: Manager<*>, request: Request, failure: Failure) { throw AbstractMethodError("!d:110") }
    
    @HandledThread
    open fun callOnSuccess(request: Request, data: Any?) { throw AbstractMethodError("!d:100") }

    // handlers

    @HandledThread
    open fun onRequest(request: Request) {
        // Stored so that the formatted description can include the request code; it stays null
        // until onRequest runs.
        requestCode = request.requestCode
        // If no handler is returned, the event is silently dropped, and the same applies to the
        // forwarding handlers below.
        val handler = request.manager.client.clientOptions.requestHandler(this)
        handler?.onRequest(request)
    }

    @HandledThread
    open fun onRequestOptions(request: Request, options: RequestOptions) {
        val handler = request.manager.client.clientOptions.requestHandler(this)
        handler?.onRequestOptions(request, options)
    }

    @HandledThread
    open fun onProcessing(request: Request, message: String) {
        val handler = request.manager.client.clientOptions.requestHandler(this)
        handler?.onProcessing(request, message)
    }

    @HandledThread
    open fun onCallback(request: Request, data: Any?, chunk: ChunkedList.Chunk, callbackId: Int, callback: Action.Callback<out Any>) {
        // The default builds an error from the callback's responseTo code with failure code 1004,
        // so a delegate that receives callbacks has to override this.
        throw Errors.createError(environment, callback.responseTo(), "app must handle callback: ${CallbackIdFormatter.format(callbackId)} - $request", 1004, null)
    }

    @HandledThread
    open fun onAbort(request: Request, locallyGenerated: Boolean, failure: Failure) {
        val handler = request.manager.client.clientOptions.requestHandler(this)
        handler?.onAbort(request, locallyGenerated, failure)
    }

    @HandledThread
    open fun onResult(request: Request, data: Any?, failure: Failure?) {}

    @HandledThread
    open fun onComplete(manager: Manager<*>, responseCode: Long?, request: Request, result: Any?) {
        val handler = manager.client.clientOptions.requestHandler(this)
        handler?.onComplete(manager, responseCode, request, result)
    }

    @HandledThread
    open fun onFinal(manager: Manager<*>, responseCode: Long?, request: Request, result: Any?) {
        val handler = manager.client.clientOptions.requestHandler(this)
        handler?.onFinal(manager, responseCode, request, result)
    }

    @HandledThread
    open fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // The default does not consult the request handler; it passes the failure straight to
        // raiseFailureException.
        failure.raiseFailureException(request)
    }

    @HandledThread
    open fun onSuccess(request: Request, data: Any?) {
        throw Errors.createError(environment, 100, "app must handle success: $request", 1004, null)
    }
    
    /**
     * Pre-filled with Unused placeholders so "never set" can be told apart from an explicit null;
     * argCount 2 gives [1?, 2?].
     */
    private val args: ArrayList<Any?> = ArrayList<Any?>(argCount).apply { repeat(argCount) { add(Unused(it)) } }
    
    private var requestCode: Long? = null

    internal var type: Class<out Action<*>>? = null
        private set

    /**
     * Bit 0 marks the delegate and bit (offset + 1) marks an argument. It starts at 1, so the
     * delegate counts as invalid until initType succeeds.
     */
    internal var invalid: Int = 1
        private set
    
    open val earlyResult: Boolean get() = false
    
    open val processingUpdates: Boolean get() = false

    /**
     * Unsynchronised lazy value, resolved on the first error or format call that needs it.
     */
    internal val environment: IntegratorEnvironment by lazy(LazyThreadSafetyMode.NONE) { Dispatcher.environment() }
    
    // bit 0 marks the delegate itself as invalid, bit (index + 1) marks the arg at index
    private fun maskOf(index: Int): Int {
        // For example, offset 0 gives 2, offset 2 gives 8, and offset -1 gives 1, which is the
        // delegate bit itself.
        return 1 shl (index + 1)
    }
 
    /**
     * Rejects any value once a type is set, an index below 1, a non-null value past argCount, and
     * a second set of a filled slot even with the same value. For example, with argCount 2, arg(3,
     * null) returns true without storing, while arg(3, "x") sets bits 8 and 1, reports 1006 and
     * returns false.
     */
    fun arg(index: Int, value: Any?): Boolean {
        val offset = index - 1
        var problem: Any? = type?.let { "action type already set: $it" }
        if (problem == null) {
            if (offset < 0) {
                problem = "invalid arg index: $index < 1: $value"
            } else if (offset >= argCount) {
                if (value != null) {
                    problem = "unexpected arg: $index >= $argCount: $value"
                }
            } else if (argAt(offset) is Unused) {
                // A failing store becomes the reported problem instead of escaping.
                val throwable = try { args[offset] = value; null } catch (ex: Exception) { ex }
                problem = throwable
            } else {
                problem = "arg already set: $index = ${argAt(offset)} !~ $value"
            }  
        }
        if (problem != null) {
            // For index 0 the offset is -1, so only bit 0 is set.
            invalid = invalid or maskOf(offset) or 1 // marks the arg and the delegate itself as invalid
            report(problem, true, 1006)
            return false
        }
        return true
    }

    /**
     * A null or non-Action class is reported with 1005 and leaves the mask unchanged. Repeating
     * the same type returns true. A different type sets bit 0 and fails.
     */
    fun initType(t: Class<out Action<*>>?): Boolean {
        val current = type
        if (t == null) {
            report("action type is null", true, 1005)
            return false
        }
        if (t != current) {
            if (current != null) {
                invalid = invalid or 1
                report("action type already set: $t != t", true, 1005)
                return false
            }
            if (!Action::class.java.isAssignableFrom(t)) {
                report("action type illegal: $t", true, 1005)
                return false
            }
            type = t
            // Clears the mask only when no argument bit is set: invalid 1 becomes 0, while 5
            // (offset 1 bad) stays 5.
            if (invalid <= 1) {
                invalid = 0
            }
        }
        return true
    }
    
    /**
     * Out-of-range offsets yield a placeholder instead of throwing, so the callers can probe
     * offsets 0–4 for any argCount.
     */
    private fun argAt(offset: Int): Any? = try { args[offset] } catch (ex: Exception) { Unused(offset) }
    
    /**
     * arg1..arg5 read offsets 0–4, which match the 1-based indexes 1–5 used by `arg`.
     */
    internal fun <T : Any> arg1(type: Class<T>, unexpectedOk: Boolean = true): T? = getArg(0, type, unexpectedOk)
    
    internal fun <T : Any> arg2(type: Class<T>, unexpectedOk: Boolean = true): T? = getArg(1, type, unexpectedOk)
    
    internal fun <T : Any> arg3(type: Class<T>, unexpectedOk: Boolean = true): T? = getArg(2, type, unexpectedOk)
    
    internal fun <T : Any> arg4(type: Class<T>, unexpectedOk: Boolean = true): T? = getArg(3, type, unexpectedOk)
    
    internal fun <T : Any> arg5(type: Class<T>, unexpectedOk: Boolean = true): T? = getArg(4, type, unexpectedOk)

    /**
     * The slot is read only if the mask is zero or this argument's bit is clear. An Unused slot
     * returns null without marking. A null value marks the slot only when unexpectedOk is false. A
     * value of the wrong type marks its bit but not bit 0. For example, with invalid 0, reading
     * the string "a" at offset 1 as Int sets invalid to 4, and every later arg2 read returns null.
     */
    private fun <T : Any> getArg(index: Int, type: Class<T>, unexpectedOk: Boolean = true): T? {
        val value = argAt(index)
        val flag = maskOf(index)
        if (invalid == 0 || flag == 0 || invalid and flag != flag) {
            if (value !is Unused) {
                if (value == null) {
                    if (!unexpectedOk) {
                        invalid = invalid or flag
                    }
                } else if (ClientSupport.isBoxedInstance(type, value)) {
                    @Suppress("UNCHECKED_CAST")
                    return value as T
                } else {
                    invalid = invalid or flag
                }
            }
        }
        return null
    }
 
    // reporting
    
    override fun toString(): String {
        return stringify(type?.simpleName ?: "?")
    }
    
    fun stringify(name: String): String {
        return format(name, null)
    }

    fun stringify(name: String, className: String?): String {
        return format(name, className)
    }

    private fun format(name: String, className: String?): String {
        // The prefixed name doubles as the fallback text if formatting throws.
        val state = Errors.prefixPlatform(environment, name)
        return try {
            // The valid form passes only requestCode and className. The invalid form adds
            // argCount, the mask padded to argCount + 1 binary digits (argCount 2 with invalid 5
            // gives "101"), and checkArg for offsets 0–4.
            if (invalid == 0) Formatter.format(this, state, null, arrayOf<Any?>(requestCode, className), false)
            else Formatter.format(this, state, null, arrayOf<Any?>(
                    requestCode, className, argCount, Integer.toBinaryString(invalid).padStart(argCount + 1, '0'), 
                    checkArg(0), checkArg(1), checkArg(2), checkArg(3), checkArg(4)), true)
        } catch (t: Throwable) {
            state
        }
    }
    
    private fun checkArg(index: Int): Any? {
        // Returns something only for flagged offsets: the placeholder itself (printed like "2?"),
        // the text "null", or "<value>:SimpleName".
        return if (invalid != 0 && maskOf(index).let { it != 0 && invalid and it == it })
            argAt(index)?.let { if (it is Unused) it else "<$it>:${it.javaClass.kotlin.simpleName}" } ?: "null" else null 
    }

    private fun report(exception: Any, singleLine: Boolean, failure: Int) {
        Dispatcher.report(this, exception, singleLine, failure)
    }

    // nested

    class Unused(index: Int) {
        /**
         * Stored 1-based so the printed label matches the index given to `arg`, meaning Unused(0)
         * prints "1?".
         */
        private val index = index + 1
        override fun toString(): String = "$index?"
    }

}
