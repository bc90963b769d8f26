package io.renbeza.client

import android.os.Handler

/**
 * Names the handler on whose thread callbacks run; null leaves the choice to the client options.
 */
interface Handled {

    val handler: Handler?

    /** Whether the handler's thread is renamed while a callback runs. */
    val threadNaming: Boolean get() = true

}
