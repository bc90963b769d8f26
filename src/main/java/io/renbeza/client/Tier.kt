package io.renbeza.client

/**
 * Where a failure or a request originates: in the SDK on this device, or in the Renbeza app.
 */
enum class Tier(val local: Boolean) {

    LOCAL(true),

    REMOTE(false)

}
