@file:JvmName("DomainUtilKt")
@file:JvmMultifileClass

package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey

/** Creates [UsernamePassword] credentials having [username], [password] and [key]. */

fun usernamePasswordOf(
    username: CharArray,
    password: ByteArray,
    key: RenbezaKey,
    enabled: Boolean = true,
    unlockToken: CharArray? = null
): UsernamePassword = UsernamePassword.Factory.of(username, password, key, enabled, unlockToken)

/** Creates [UsernamePassword] credentials having [username], [password] and [key]. */

fun usernamePasswordOf(
    username: CharArray,
    password: ByteArray,
    key: String,
    enabled: Boolean = true,
    unlockToken: CharArray? = null
): UsernamePassword = UsernamePassword.Factory.of(username, password, key, enabled, unlockToken)

/** Creates [UsernamePassword] credentials having [username], [password] and [key]. */

fun usernamePasswordOf(
    username: CharArray,
    password: CharArray,
    key: RenbezaKey,
    unlockToken: CharArray? = null
): UsernamePassword = UsernamePassword.Factory.of(username, password, key, unlockToken)

/** Creates [UsernamePassword] credentials having [username] and [password]. */

fun usernamePasswordOf(
    username: CharArray,
    password: CharArray,
    enabled: Boolean = true,
    unlockToken: CharArray? = null
): UsernamePassword = UsernamePassword.Factory.of(username, password, enabled, unlockToken)

/** Returns *this* [RenbezaCredentials] with given [unlockToken]. */

operator fun RenbezaCredentials.plus(unlockToken: CharArray): RenbezaCredentials =
    withUnlockToken(unlockToken)
