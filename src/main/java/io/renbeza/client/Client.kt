package io.renbeza.client

import io.renbeza.client.config.ConfigManager
import io.renbeza.client.transaction.TransactionManager

/**
 * A client of the Renbeza app, created by [Renbeza] from [ClientOptions]. Its managers create the
 * requests for config and transaction actions.
 */
interface Client : LogProvider {

    /** The options this client was created with. */
    val clientOptions: ClientOptions

    /** Connection, capabilities and lifecycle of this client. */
    val clientManager: ClientManager

    /** Creates requests for [io.renbeza.client.config.ConfigAction]s. */
    val configManager: ConfigManager

    /** Creates requests for [io.renbeza.client.transaction.TransactionAction]s. */
    val transactionManager: TransactionManager

}
