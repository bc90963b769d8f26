package io.renbeza.client

/**
 * Anything of the SDK that has a logger. Kotlin classes override [log] as a property, Java ones
 * implement getLog().
 */
interface LogProvider {

    val log: Logger
}
