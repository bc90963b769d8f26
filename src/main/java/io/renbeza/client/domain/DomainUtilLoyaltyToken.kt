@file:JvmName("DomainUtilKt")
@file:JvmMultifileClass

package io.renbeza.client.domain

operator fun Scheme.component1() = id

operator fun Scheme.component2() = name

/**
 * Destructuring order is (token, scheme, partialPan, aid).
 */
operator fun LoyaltyToken.component1() = token

operator fun LoyaltyToken.component2() = scheme

operator fun LoyaltyToken.component3() = partialPan

operator fun LoyaltyToken.component4() = aid

/**
 * Creates a Card [Scheme] having given [id] and optional [name].
 *
 * @see Scheme
 * @see Scheme.name
 */

fun schemeOf(id: Int, name: String? = null): Scheme =
    Scheme.of(id, name)
