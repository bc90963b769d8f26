package io.renbeza.client

import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store

import java.util.Currency
import java.util.Locale

/**
 * What the connected Renbeza app offers this client: its descriptor and readiness, the account's
 * privileges, the configured store and terminal, and the supported actions, schemes, application
 * ids, locales and currencies.
 */
interface Capabilities : Output {

    /** The descriptor of the Renbeza app. */
    val descriptor: Descriptor

    /** The target the Renbeza app serves. */
    val target: RenbezaTarget

    /** The readiness of the client, worked out from these capabilities. */
    val readiness: Readiness

    /** Whether the account is authenticated, null if unknown. */
    val authenticated: Boolean?

    /** Whether the account is locked, null if unknown. */
    val locked: Boolean?

    /** The overall compatibility of the Renbeza app with this SDK. */
    val compatibility: ClientCompatibility

    /** The compatibility of each supported action class. */
    val supportedActions: Map<Class<out Action<*>>, ClientCompatibility>

    /** The privileges granted to the account. */
    val privileges: Set<Privilege>

    val acquirer: Acquirer?

    val paymentServiceProvider: PaymentServiceProvider?

    val terminalId: String?

    /** The configured store, null if none. */
    val store: Store?

    /** The interval, in milliseconds, in which a transaction can be cancelled. */
    val cancellationInterval: Long

    val defaultScheme: Scheme?

    val supportedSchemes: Set<Scheme>

    /** The supported application ids, by application id. */
    val supportedApplicationIds: Map<String, Aid>

    val supportedLocales: Set<Locale>

    val supportedCurrencies: Set<Currency>

    /** The supported application id that matches [applicationId], null if none. */
    operator fun get(applicationId: String?): Aid?

    /** The supported scheme of [schemeId], null if none. */
    operator fun get(schemeId: Int?): Scheme?

    /** Whether [privilege] is granted. */
    operator fun contains(privilege: Privilege?): Boolean

    /** Whether [action] is supported, even partially. */
    operator fun contains(action: Class<out Action<*>>?): Boolean

    override fun immutable(): Boolean

    override fun <T> toOutput(type: OutputType<T>, limit: Int?, indent: Int?, indentFirstLine: String?): T

}
