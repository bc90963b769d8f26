/*
 * Binds to an Android service one queued intent at a time and tears the binding down again.
 * enqueue, startBinding and unbind share state: connectionState holds the pending intents,
 * connectQueue records the intent being bound, bindingSuffix records the intent whose bind was
 * accepted, and activeConnection is the BoundServiceConnection in use. startBinding only peeks at
 * the queue head. When no bind gets accepted, it calls enqueue, which removes the head, unbinds
 * and starts the next bind if no detail is set, so the two methods walk the queue. unbind clears
 * both TimedValues, unlinks the death recipient and resets the connection's slots.
 */
package app.connect

import app.dispatch.RequestTask
import app.dispatch.TaggedLambda
import app.holder.StateHolder
import app.transaction2.ClientConnection
import client.internal.NullEntry as FutureHandle
import client.internal.NullEntry
import client.internal.TimedValue
import format.Formatter2
import logging.ExtendedLogger
import task.LayoutUpdateTask
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.Locale
import java.util.regex.Pattern

/**
 * settings provides the application context, logger, timeout and log suffix used throughout. All
 * mutable state below is per instance.
 */
class ServiceConnector(@JvmField val settings: LoggingAppContext,
                       @JvmField val dispatcher: app.transaction2.ClientConnector) {
    
    companion object {
        // Lowercases the first character unless the text starts with two capitals
        @JvmStatic
        fun decapitalize(str : String?) : String? =
    
            if (str == null)
                null
            else if (Pattern.compile("^[A-Z][A-Z]").matcher(str).lookingAt() || str.isEmpty())
                str
            else {
                str[0].lowercase() + str.substring(1)
            }
    }
    
    @JvmField var activeConnection: BoundServiceConnection? = null
    /**
     * Log arguments of type ComponentName or Intent are rendered through describe in non-compact
     * form, so they appear with their first letter lowercased.
     */
    @JvmField val logger: ExtendedLogger = settings.logger.withFieldMap(mapOf(
        Pair(ComponentName::class.java) { component: ComponentName ->
            describe(component, false)
        },
        Pair(Intent::class.java) { intent: Intent ->
            describe(intent, false)
        }))
    /**
     * Locale.US keeps the lowercasing independent of the device locale. describe uses this value
     * as the compact prefix.
     */
    val packageName : String = settings.logSuffix.lowercase(Locale.US)
    /**
     * Set to the intent just before bindService is called and reset on SecurityException or
     * unbind. unbind reads hasTimestamp on it as "a bind was attempted".
     */
    @JvmField val connectQueue = TimedValue()
    /**
     * Set only when bindService accepted the intent. startBinding treats a missing timestamp as
     * failure and moves to the next intent.
     */
    @JvmField val bindingSuffix = TimedValue()
    /**
     * Guarded by synchronizing on itself. It holds pendingIntents, detail and count.
     */
    @JvmField val connectionState = ServiceIntentQueue(this)
    
    /**
     * Returns a snapshot of bindingSuffix's time and value, taken under its lock so both belong to
     * the same update.
     */
    fun enqueue(futureHandle: StateHolder, cause: Any): FutureHandle {
        
        // The inner synchronized block takes the same monitor again, which is reentrant in the
        // JVM. The head intent is dropped only when no detail is set and the queue is non-empty.
        val shouldSchedule = synchronized(connectionState) {
            val component = synchronized(connectionState) { connectionState.detail }
            if (component == null && !connectionState.pendingIntents.isEmpty()) {
                connectionState.pendingIntents.removeFirst()
                true
            } else {
                false
            }
        }
    
        // The previous bind is released before the next intent is tried. When nothing was dropped,
        // the call only logs at level 5.
        if (shouldSchedule)
            unbind(cause)
        else {
            logger.logWith(5, "__d71d448a875a7cd31410151b2bb5e7b404ef70db89fab29c8a5f7a560046eada__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", cause, this)
            
        }
        
        if (shouldSchedule)
            startBinding(futureHandle)
        
        return synchronized(this.bindingSuffix.lock) {
            FutureHandle(this.bindingSuffix.time, this.bindingSuffix.value)
        }
    }
    
    /**
     * A Throwable is described by its message, or by its simple class name when the message is
     * null. In compact mode the lowercased packageName is prefixed unless the text already starts
     * with it. With prefix "svc", an IOException("Bind failed") becomes "svc bind failed".
     */
    fun describe(value: Any, compact: Boolean): String? {
        var description = when {
            value is Throwable -> decapitalize(value.message) ?: value.javaClass.simpleName
            else -> decapitalize(value.toString())
        }
    
        if (compact) {
            val prefix = packageName
            if (!description!!.startsWith(prefix, false))
                description = prefix + " " + description
        }
    
        return description
    }
    
    
    /**
     * Reads the head intent without removing it; only enqueue removes intents.
     */
    fun startBinding(futureHandle: StateHolder) {
        val intent = synchronized(connectionState) { connectionState.pendingIntents.peekFirst() }
        if (intent != null) {
            
            if (logger.isEnabled(4)) {
                val record = logger.warnWith("__946093f04a350f11b7720084cbd0bce7f3e5669157225b4b8d8341d44094a0a8__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", intent, this)
                if (record != null) {
                    logger.withSpan(logger.tagName, 4, record)
                } else if (record != null) {
                    logger.logAt(4, record, logger.tagName)
                }
            }
    
            try {
                // Recorded before binding so that unbind can release a bind that is still pending.
                TimedValue.updateUnchecked(connectQueue, intent)
    
                intent.putExtra("android.intent.extra.REFERRER_NAME", "android-app://" + settings.application.packageName)
    
                // An existing connection object is reused. A new one is created only after unbind
                // has cleared the field.
                val serviceConnection = activeConnection ?:
                                            BoundServiceConnection(this, futureHandle)
    
                activeConnection = serviceConnection
                
                // an extra bind flag bit is added from API 34 on
                val flags = if (Build.VERSION.SDK_INT >= 34) 577 else 65
                
                // A false result means the system did not accept the bind. bindingSuffix then
                // stays unset and the intent is dropped at the end.
                val accepted = settings.application.bindService(intent, serviceConnection, flags)
                   
                if (accepted) {
                    
                    TimedValue.updateUnchecked(this.bindingSuffix, intent)
    
                    if (logger.isEnabled(4)) {
                        val record = logger.warnWith("__532368e431d95e148f479396b2835197__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", this, intent)
                        if (record != null) {
                            logger.withSpan(logger.tagName, 4, record)
                        } else if (record != null) {
                            logger.logAt(4, record, logger.tagName)
                        }
                    }
                        
                    // Schedules the RequestTask to run after the configured timeout. It uses the
                    // calling thread's Looper when one exists and Formatter2.schedule returns
                    // non-null; otherwise it uses the main Looper.
                    val timeout = settings.timeoutMillis
                    val timeoutTask = RequestTask(this, intent, futureHandle, 8)
                    val looper = Looper.myLooper()
                    if (looper == null || Formatter2.schedule(Handler(looper), timeout, timeoutTask, 6) == null) {
                        Formatter2.schedule(Handler(Looper.getMainLooper()), timeout, timeoutTask, 4)
                    }
                }
                else {
                    logger.logWith(6, "__9c27c13dc4486338aedf4ff2d1027c16d1fb13fe252daf4bef6e4ebb052eb68f__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                            this, intent)
                }
                
            } catch (e: SecurityException) {
    
                // A bind that threw is no longer pending, so unbind will not try to release it.
                TimedValue.reset(connectQueue)
    
                logger.logFull(6, e, "__9c27c13dc4486338aedf4ff2d1027c16d1fb13fe252daf4bef6e4ebb052eb68f__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", this, intent)
            }
            // Reached after a rejected bind or a SecurityException. enqueue drops this intent and
            // may start the next one, which can recurse until one is accepted or the queue is
            // empty.
            if (!this.bindingSuffix.hasTimestamp()) {
    
                this.enqueue(futureHandle, "__a0df68469bab65c571f87defb99734b1__")
            }
        } else {
            // The queue is empty. Without a detail, the pending count (zero or not) picks the log
            // message, and a TaggedLambda retry is posted to the main Looper.
            val component = synchronized(connectionState) { connectionState.detail }
            if (component == null) {
    
                val count = synchronized(connectionState) { connectionState.count }
                val message = if (count == 0) "__b2587e82032b278654d597f1ad31b190__" else
                    "__27903449ccafb4d60ce341e10916b04e609cd6e8e7de4fc94e34201e7e2fc49a__: " + count

                logger.logWith(5, "__9c27c13dc4486338aedf4ff2d1027c166a1821fa2562f6b496a92d57bb12d47c__%s__1c004d06630578e7349964ccccdcfdba__%s", message, this)

                val retryTask = TaggedLambda(futureHandle, this, 17)
                val entry = NullEntry(0, retryTask)
                Handler(Looper.getMainLooper()).post(LayoutUpdateTask(4, entry))
                return
            }
        }
    }
    
    /**
     * Does nothing unless a bind was attempted or accepted, so calling it twice is harmless.
     */
    fun unbind(cause: Any) {

        val isConnected = connectQueue.hasTimestamp()
        val isBinding = bindingSuffix.hasTimestamp()

        if (isConnected || isBinding) {
    
            // The cause is described before any state is cleared; the text is used only in the log
            // records below.
            val description = describe(cause, true)
            
            TimedValue.reset(bindingSuffix)
    
            // A local copy keeps the connection reachable after the field is nulled at the end.
            val activeConnection = activeConnection
    
            if (isConnected) {
                
                if (logger.isEnabled(4)) {
                    val record = logger.warnWith("__83861584639b82170751a46516f17627d3c5f88e7af88e9d1d325d8dc78cd463__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", this, activeConnection)
                    if (record != null) {
                        logger.withSpan(logger.tagName, 4, record)
                    } else if (record != null) {
                        logger.logAt(4, record, logger.tagName)
                    }
                }
                
                TimedValue.reset(connectQueue)
                
                if (activeConnection != null) {
                    try {
                        // An exception from unbindService is caught and logged with the connected
                        // ClientConnection, or "?" when none is recorded. Cleanup then continues.
                        settings.application.unbindService(activeConnection)
                    } catch (e: Exception) {
                        
                        val connection = this@ServiceConnector.activeConnection?.connectedSlot?.value() as ClientConnection?
    
                        logger.logFull(6, e, "__7f8017a504ac9567cc966d7080768512d7f55eedbe1631afd89445bb2c22f15f__%s__4d83e268781b714ca1885e5f4c16d1d3__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                            description,
                            connection ?: "?", this)
                    }
                }
            }

            // Logged only for a bind that had been accepted, and only at level 4. The cause is
            // attached as the error when it is an Exception.
            if (isBinding && logger.isEnabled(4)) {
    
                val error = cause as? Exception
                val connection = this@ServiceConnector.activeConnection?.connectedSlot?.value() as ClientConnection?
                val record = logger.errorWith(error, "__364a30a52d48b32c008f65547004e7acbd5ec7c09dd4998442f2dde739a2e2fb__%s__4d83e268781b714ca1885e5f4c16d1d3__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                description,
                                connection ?: "?", this)
                if (record != null) {
                    logger.withSpan(logger.tagName, 4, record)
                } else if (record != null) {
                    logger.logAt(4, record, logger.tagName)
                }
            }

            // detach the death recipient and clear the connection state
            if (activeConnection != null) {
                // Any exception, a missing connection or a null binder counts as not unlinked.
                // unlinkToDeath's own boolean result decides otherwise.
                val success = try {
                    val connection = activeConnection.connectedSlot.value() as ClientConnection?
                    if (connection != null) {
                        val binder: IBinder? = connection.binder
                        binder != null && binder.unlinkToDeath(activeConnection, 0)
                    } else {
                        false
                    }
                } catch (ex:Exception) {
                    false
                }
                
                val hostLogger = activeConnection.host.logger
                if (success && hostLogger.isEnabled(2)) {
                    val record = hostLogger.warnWith("__a8b97faf623fc95fb5fead4538afd224cf9bac62019336f3272167c8144d96ca__%s", activeConnection)
                    if (record != null) {
                        hostLogger.withSpan(hostLogger.tagName, 2, record)
                    } else if (record != null) {
                        hostLogger.logAt(2, record, hostLogger.tagName)
                    }
                }

                // All three slots are reset, so isBound reads false until the connection reports
                // again.
                TimedValue.reset(activeConnection.connectedSlot)
                TimedValue.reset(activeConnection.disconnectedSlot)
                TimedValue.reset(activeConnection.bindingSlot)
            }
            
            // Cleared so the next startBinding builds a fresh BoundServiceConnection.
            this.activeConnection = null
        }
    }

    /**
     * False when no connection exists. Otherwise the connected slot must compare above the binding
     * slot.
     */
    fun isBound(): Boolean {
        val activeConnection = activeConnection
        return activeConnection != null &&
                activeConnection.connectedSlot.compareTo(activeConnection.bindingSlot) > 0
    }
    
    /**
     * Formats the queue state together with the bound and not-bound flags.
     */
    override fun toString(): String {
        return Formatter2.formatObjects(this, arrayOf<Any?>(connectionState, isBound(), !isBound()), false)
    }
}
