/*
 * Builds the client's own options from the caller's, creates its managers and loggers lazily, and
 * tears them down on dispose. The init block copies the integrator with a copied secret and
 * resolved environment, copies the log options and supplies a default handler; later code reads
 * only options. The config, transaction and client managers are each built on first access by a
 * ServiceFactory given a different integer. dispose collects pending requests from the transaction
 * and config dispatchers, closes handlers selected by flag bits, logs the outcome, and posts a
 * final task to the client handler, running it on the calling thread if posting fails.
 */
package app.dispatch2

import app.dispatch.ClientCallbackTask
import app.logging.DisposableLogger
import app.logging.LogOffloader
import app.logging.TaggedLogger
import app.logging.debug
import app.logging.info
import app.logging.wrn
import cache.Cache
import client.internal.IdentifiedValue
import client.internal.ServerTime
import client.internal.ClientSupport.Companion.environmentName
import client.internal.newThreadPool
import client.internal.ClientSupport.Companion.withAndroidId as resolveEnvironment
import io.renbeza.client.CallbackMethod
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.LogOptions
import io.renbeza.client.Request
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.domain.Integrator
import io.renbeza.client.toJson
import io.renbeza.client.transaction.TransactionManager
import java.io.Closeable
import logging.LogMapper
import app.logging.RenbezaLog
import logging2.LogKey
import format.Formatter2.describe

class RenbezaClient constructor(
    clientOptions: ClientOptions
) : Client, LogMapper {

    @JvmField
    val options: ClientOptions

    init {
        // copies the integrator and log options, and falls back to a thread handler when none is given
        val integrator = clientOptions.integrator
        val application = clientOptions.application
        val secret = integrator.secret
        // The secret array is copied, so later writes to the caller's array do not reach this
        // client.
        val integratorCopy = Integrator(
            integrator.id,
            integrator.merchant,
            secret.copyOf(),
            resolveEnvironment(integrator.environment, application),
            integrator.target
        )
        // Produces a new LogOptions with the same level, directory and output type, or null when
        // the caller gave none.
        val logOptions = clientOptions.logOptions?.let { LogOptions(it.logLevel, it.dir, it.outputType) }
        // With no handler given, callbacks run on a pool of 5 threads named "renbeza-thread".
        val handler = clientOptions.handler
            ?: ExecutorHandler(newThreadPool(5, "renbeza-thread"), "renbeza-thread", clientOptions.threadNaming, true)
        options = clientOptions.copy(
            logOptions = logOptions,
            handler = handler,
            threadNaming = clientOptions.threadNaming,
            integrator = integratorCopy
        )
    }

    /**
     * PUBLICATION lets racing first readers each build a RenbezaLog, but only one instance is kept
     * and seen by all.
     */
    private val logCoreLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { RenbezaLog(this) }
    override val log: TaggedLogger get() = logCoreLazy.value.log

    val logger: TaggedLogger get() = logLazy.value

    /**
     * Built from log.logger, so its first use also creates the RenbezaLog above.
     */
    private val logLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { TaggedLogger(log.logger) }

    @PublishedApi
    @JvmField
    internal val requestManagerRef = RequestView(this, Cache(32), IdentifiedValue("req", Any()), null, null)

    /**
     * The factory is the lazy initializer, run once under the default synchronized lazy.
     */
    private val clientManagerLazy = lazy(ServiceFactory(this, 0))

    /**
     * The cast throws if the factory's value is not a ClientManagerImpl.
     */
    override val clientManager: ClientManagerImpl get() = clientManagerLazy.value as ClientManagerImpl

    private val transactionManagerLazy = lazy(ServiceFactory(this, 4))

    private val configManagerLazy = lazy(ServiceFactory(this, 1))

    override val configManager: ConfigManager get() = configManagerLazy.value as ConfigManager

    override val transactionManager: TransactionManager get() = transactionManagerLazy.value as TransactionManager

    @JvmField
    val offloader = LogOffloader(this)

    @PublishedApi
    internal var timestamp: Long? = null

    @PublishedApi
    @JvmField
    internal var environmentHolder: ServerTime? = null

    override val clientOptions: ClientOptions get() = options

    /**
     * Returns the request's action when it is an instance of type. Otherwise, unless the action is
     * an ActionSession, it returns the first of requestHandler, clientHandler, failureHandler and
     * options that is an instance. Null request or action gives null. Example: an action that does
     * not match, with a matching requestHandler, returns requestHandler.
     */
    fun findCallback(request: Request?, type: Class<*>): CallbackMethod? {
        val action = request?.action ?: return null
        return action.takeIf { type.isInstance(it) } as CallbackMethod? ?: when (action) {
            is ActionSession -> null
            else -> options.requestHandler.takeIf(type::isInstance)
                ?: options.clientHandler.takeIf(type::isInstance) as CallbackMethod?
                ?: options.failureHandler.takeIf(type::isInstance) as CallbackMethod?
                ?: options.takeIf(type::isInstance) as CallbackMethod?
        }
    }

    /**
     * disposeOptions is a bit mask: 4 closes failureHandler, 2 requestHandler and 32 the
     * integrator, each only if it is Closeable. Reading transactionManager and configManager here
     * creates them if they did not yet exist. Returns the requests still pending.
     */
    internal fun dispose(disposeOptions: Int): ArrayList<Request> {
        val requests = ArrayList<Request>()

        (transactionManager as RequestDispatcher<*>).disposeRequests(requests)
        (configManager as RequestDispatcher<*>).disposeRequests(requests)

        closeMatching(disposeOptions, 4, options.failureHandler)
        closeMatching(disposeOptions, 2, options.requestHandler)
        closeMatching(disposeOptions, 32, options.integrator)

        if (requests.isEmpty()) {
            log.info("Disposed client: %s -> %s", this, options.integrator)
        } else {
            log.wrn("Disposed client with pending requests: %s -> %s: %s", this, options.integrator, requests)
        }

        // The dispose task is invoked directly when postToHandler returns false, so this final
        // step runs either on the client handler or inline on this thread.
        val disposeAction = DispatchTask3(options, this, disposeOptions, 0)
        val tasks = ClientCallbackTask(this, requests, disposeAction)

        if (!clientManager.postToHandler(options.clientHandler, 30, tasks))
            disposeAction()

        return requests
    }

    /**
     * Supplies three log fields describing this client; reading clientManager creates it if
     * needed.
     */
    override fun mapOf(log: DisposableLogger, key: LogKey) = kotlin.collections.mapOf(
        "client-descriptor" to clientManager.descriptor.toJson(),
        "client-environment" to environmentName(options.integrator.environment),
        "client-integrator" to options.integrator.id
    )

    fun closeMatching(
        flags: Int,
        match: Int,
        closeable: Any?
    ) {
        // Every bit of match must be set in flags, and a zero flags or match closes nothing.
        // Example: flags 6 with match 4 closes, and flags 2 with match 4 does not.
        if (flags != 0 && match != 0 && (flags and match) == match) {
            val target = closeable as? Closeable
            if (target != null) {
                // An exception from close is caught and ignored, so dispose continues with the
                // next closeable.
                try {
                    target.close()
                    log.debug("Closed: %s -> %s", target, this)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Reading clientManager here creates it on first call, including when dispose logs this
     * client.
     */
    override fun toString() = describe(this, "Client", arrayOf<Any?>(), clientManager.disposed)
}
