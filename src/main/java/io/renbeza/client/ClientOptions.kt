package io.renbeza.client

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp
import io.renbeza.client.meta.StatsOptions
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Client initialization options contain everything you need to create a [Client].
 *
 * The [Integrator] property is a mandatory property that identifies you as the integrator of the SDK in Android
 * applications.
 *
 * Use the properties [logOptions], [statsOptions], [requestHandler], [failureHandler] and [clientHandler] to declare
 * options and handlers to be used during the lifecycle of the SDK.
 *
 * All of these properties are optional.
 *
 * Use the [threadNaming] property to signal to the SDK whether thread naming should be applied.
 *
 * @param context The android context, with which the application instance will be retrieved.
 * @param integrator The [Integrator] configuration that wraps the identifying merchant in which the SDK is used.
 * @param activityToResume The optional activity to resume.
 * @param handler The optional handler used by this [Client] instance.
 * @param logOptions The optional log options.
 * @param failureHandler The optional generic handler to receive failures specific to this [Client] instance.
 * @param requestHandler The optional generic handler who is notified of requests.
 * @param clientHandler The optional generic client handler.
 * @param stickiness The [ClientStickiness] to use, [ClientStickiness.MEDIUM] by default.
 * @param compatibility The [ClientCompatibility] desired to use, [ClientCompatibility.FULL] by default.
 * @param resumed True to indicate that the initializing activity is resumed in the Android foreground UI, false for
 * paused and null for unknown.
 * @param resumedDeadline The deadline related to [resumed], 0 by default.
 * @param switchBackTimeout The optional switch-back timeout in milliseconds.
 * @param statsOptions The optional stats options.
 * @param threadNaming True to enable thread naming, false to ignore.
 * @see Renbeza.newClient
 */
open class ClientOptions @JvmOverloads constructor(
    context: Context,
    val integrator: Integrator,
    @Compatibility(
        operator = RenbezaApp.LessThan,
        version = "1.9.0",
        outcome = Outcome.UNSUPPORTED,
        note = "Extras.EXTRA_POS_DATA, Extras.EXTRA_TIME"
    )
    open val activityToResume: ComponentName? = null,
    override val handler: Handler? = null,
    open val logOptions: LogOptions? = null,
    open val failureHandler: FailureHandler? = null,
    open val requestHandler: RequestHandler? = null,
    open val clientHandler: ClientHandler? = null,
    open val stickiness: ClientStickiness = ClientStickiness.MEDIUM,
    open val compatibility: ClientCompatibility = ClientCompatibility.FULL,
    open val resumed: Boolean? = true,
    open val resumedDeadline: Long = 0,
    @Compatibility.Container(
        [
            Compatibility(
                operator = RenbezaApp.LessThan,
                version = "1.7.0",
                outcome = Outcome.UNSUPPORTED,
                note = "manual switch back required"
            ),
            Compatibility(
                operator = RenbezaApp.LessThan,
                version = "1.9.0",
                outcome = Outcome.DEFAULT,
                note = "coerced 6s minimum for any outcome"
            ),
            Compatibility(
                operator = RenbezaApp.LessThan,
                version = "2.2.4",
                outcome = Outcome.DEFAULT,
                note = "coerced 3s minimum success, 6s for failure"
            )
        ]
    )
    open val switchBackTimeout: Long? = null,
    open val statsOptions: StatsOptions? = null,
    override val threadNaming: Boolean = true
) : Handled {

    // Throws ClassCastException if the application context is not an Application, whereas
    // Builder.context stores null instead and build() then fails with "application required".
    val application: Application = context.applicationContext as Application

    /**
     * Explicit minimal copy that preserves Java compatibility.
     */
    @JvmOverloads
    fun copy(
        logOptions: LogOptions? = this.logOptions,
        compatibility: ClientCompatibility = this.compatibility,
        stickiness: ClientStickiness = this.stickiness,
        handler: Handler? = this.handler,
        activityToResume: ComponentName? = this.activityToResume,
        failureHandler: FailureHandler? = failureHandler(),
        requestHandler: RequestHandler? = requestHandler(),
        clientHandler: ClientHandler? = clientHandler(),
        resumedDeadline: Long? = null,
        switchBackTimeout: Long? = null,
        statsOptions: StatsOptions? = null,
        threadNaming: Boolean = this.threadNaming,
        integrator: Integrator? = null
    ) = ClientOptions(
        application,
        integrator ?: this.integrator,
        activityToResume,
        handler,
        logOptions,
        failureHandler,
        requestHandler,
        clientHandler,
        stickiness,
        compatibility.coerceAtLeast(ClientCompatibility.PARTIAL),
        resumed,
        resumedDeadline ?: this.resumedDeadline,
        switchBackTimeout ?: this.switchBackTimeout,
        statsOptions ?: this.statsOptions,
        threadNaming
    )

    /**
     * Converts this configuration back into a builder instance.
     */
    fun builder() = Builder(this)

    /**
     * Mutable builder that produces immutable [ClientOptions] instances for use in constructing [Client].
     */
    class Builder {

        // Only the application is kept, so the builder never holds onto a shorter-lived context
        // such as an activity.
        private var application: Application? = null
        private var integrator: Integrator? = null
        private var logOptions: LogOptions? = null
        private var statsOptions: StatsOptions? = null
        private var compatibility: ClientCompatibility? = null
        private var stickiness: ClientStickiness? = null
        private var resumed: Boolean? = null
        private var handler: Handler? = null
        private var threadNaming: Boolean? = null
        private var failureHandler: FailureHandler? = null
        private var requestHandler: RequestHandler? = null
        private var clientHandler: ClientHandler? = null
        // Overrides only the integrator's target, applied at build time in resolveIntegrator.
        private var target: RenbezaTarget? = null
        private var resumedDeadline: Long? = null
        private var switchBackTimeout: Long? = null
        private var activityToResume: ComponentName? = null

        constructor() : this(null)
        // Copies every option but target, which stays null, so build() keeps the copied
        // integrator's own target unless target() is called.
        constructor(options: ClientOptions?) {
            application = options?.application
            integrator = options?.integrator
            logOptions = options?.logOptions
            statsOptions = options?.statsOptions
            compatibility = options?.compatibility
            resumed = options?.resumed
            stickiness = options?.stickiness
            handler = options?.handler
            threadNaming = options?.threadNaming
            activityToResume = options?.activityToResume
            failureHandler = options?.failureHandler
            requestHandler = options?.requestHandler
            clientHandler = options?.clientHandler
            // Unlike build(), this stores the option's resolved value, so a rebuilt copy keeps 0
            // rather than re-deriving a default.
            resumedDeadline = options?.resumedDeadline
            switchBackTimeout = options?.switchBackTimeout
        }

        // A context whose application context is not an Application yields null here rather than
        // throwing.
        fun context(context: Context) = apply { this.application = context.applicationContext as? Application }
        fun integrator(integrator: Integrator?) = apply { this.integrator = integrator }
        fun target(target: RenbezaTarget?) = apply { this.target = target }
        fun compatibility(compatibility: ClientCompatibility?) = apply { this.compatibility = compatibility }
        fun stickiness(stickiness: ClientStickiness?) = apply { this.stickiness = stickiness }
        fun resumed(resumed: Boolean?) = apply { this.resumed = resumed }
        fun handler(handler: Handler?) = apply { this.handler = handler }
        fun threadNaming(threadNaming: Boolean?) = apply { this.threadNaming = threadNaming }
        fun requestHandler(requestHandler: RequestHandler?) = apply { this.requestHandler = requestHandler }
        // A null argument leaves any existing failure handler in place, unlike the other setters,
        // which clear their value on null.
        fun failureHandler(onFailure: FailureHandlerOnFailure?) = apply {
            if (onFailure != null) {
                this.failureHandler = onFailure.failureHandlerOf()
            }
        }

        fun clientHandler(clientHandler: ClientHandler?) = apply { this.clientHandler = clientHandler }

        fun resumedDeadline(resumedDeadline: Long?) = apply { this.resumedDeadline = resumedDeadline }

        // Stored in milliseconds, e.g. (6, SECONDS) becomes 6000. Finer units truncate, so (1500,
        // MICROSECONDS) becomes 1, and overflowing values saturate at Long.MAX_VALUE.
        fun switchBackTimeout(switchBackTimeout: Long?, unit: TimeUnit = TimeUnit.MILLISECONDS) = apply {
            this.switchBackTimeout = switchBackTimeout?.let { TimeUnit.MILLISECONDS.convert(it, unit) }
        }

        fun activityToResume(activityToResume: ComponentName?) = apply {
            this.activityToResume = activityToResume
        }

        // Arguments are passed to LogOptions as level, file, type, an order that differs from this
        // method's parameters.
        @JvmOverloads
        fun logOptions(level: Int, type: OutputType<*>? = null, file: File? = null) =
            logOptions(LogOptions(level, file, type))

        fun logOptions(logOptions: LogOptions?) = apply { this.logOptions = logOptions }

        // Only interval is required; logInterval defaults to 3, and the cluster values stay null
        // unless given.
        @JvmOverloads
        fun statsOptions(
            interval: Int,
            logInterval: Int = 3,
            clusters: Long? = null,
            clusterEmittedCountInitial: Long? = null,
            clusterEmittedCountInterval: Long? = null,
            clusterLoggedCountInterval: Long? = null
        ) = statsOptions(
            StatsOptions(
                interval,
                logInterval,
                clusters,
                clusterEmittedCountInitial,
                clusterEmittedCountInterval,
                clusterLoggedCountInterval
            )
        )

        fun statsOptions(statsOptions: StatsOptions?) = apply {
            this.statsOptions = statsOptions
        }

        fun requestHandler(requestHandler: RequestHandlerOnRequest? = null, options: RequestHandlerOnRequestOptions) =
            apply {
                // Always replaces any earlier request handler, including one set through the other
                // requestHandler overload.
                this.requestHandler = requestHandlerOf(requestHandler, options)
            }

        //
        // Build
        //

        private fun resolveIntegrator(): Integrator {
            // Throws IllegalStateException, so build(), newClient() and clientOrNew() all fail
            // when no integrator was given.
            val integrator = this.integrator ?: error("integrator required")
            // Rebuilds the Integrator only when a target was set and differs from the integrator's
            // own; otherwise the same instance is returned unchanged.
            return this.target?.takeIf { it != integrator.target }?.let { target ->
                Integrator(integrator.id, integrator.merchant, integrator.secret, integrator.environment, target)
            } ?: integrator
        }

        // Defaults match the constructor's except resumed, which stays null (unknown) when unset
        // instead of true. A supplied compatibility is raised to at least PARTIAL, and FULL
        // applies only when none was given.
        fun build() = ClientOptions(
            application ?: error("application required"),
            resolveIntegrator(),
            activityToResume,
            handler,
            logOptions,
            failureHandler,
            requestHandler,
            clientHandler,
            stickiness ?: ClientStickiness.MEDIUM,
            compatibility?.coerceAtLeast(ClientCompatibility.PARTIAL) ?: ClientCompatibility.FULL,
            resumed,
            resumedDeadline ?: 0,
            switchBackTimeout,
            statsOptions,
            threadNaming ?: true
        )

        //
        // Sugar
        //

        fun newClient() = Renbeza.newClient(build())

        fun clientOrNew() = Renbeza.clientOrNew { build() }

        // Shows only the integrator, or "null" before one is set.
        override fun toString() = integrator.toString()
    }

    // Lists only integrator, compatibility and stickiness; handlers, timeouts and log or stats
    // options are left out.
    override fun toString() = "ClientOptions[$integrator; $compatibility; $stickiness]"
}
