@file:JvmName("DomainUtilKt")
@file:JvmMultifileClass

package io.renbeza.client.domain

/*
 * Kotlin forms of the Java parts' functions, for destructuring and top-level calls.
 */

/**
 * Destructuring order is (id, merchant, secret, environment, target).
 */
operator fun Integrator.component1(): String = DomainUtil__IntegratorKt.component1(this)

operator fun Integrator.component2(): String = DomainUtil__IntegratorKt.component2(this)

operator fun Integrator.component3(): IntArray = DomainUtil__IntegratorKt.component3(this)

operator fun Integrator.component4(): IntegratorEnvironment = DomainUtil__IntegratorKt.component4(this)

operator fun Integrator.component5(): RenbezaTarget = DomainUtil__IntegratorKt.component5(this)

/** Returns a set of [elements] that cannot be changed. */
fun <T> unmodifiableSetOf(vararg elements: T): Set<T> = DomainUtil__ReceiptKt.unmodifiableSetOf(*elements)

/** Whether this sequence holds digits only. */
fun CharSequence.digitsOnly(): Boolean = DomainUtil__CountryKt.digitsOnly(this)
