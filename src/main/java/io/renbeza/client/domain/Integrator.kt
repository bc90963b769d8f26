/*
 * Holds one integrator's identity, merchant, secret, environment and target, with the secret
 * always stored as an IntArray. ByteArray and CharArray secrets are converted before reaching the
 * primary constructor, and a null target becomes RenbezaTarget.ANY.
 */
package io.renbeza.client.domain

import io.renbeza.client.fromByteArray
import io.renbeza.client.fromHexArray
import java.util.Objects

@Suppress("unused")
class Integrator(val id: String, val merchant: String = id, val secret: IntArray, val environment: IntegratorEnvironment = IntegratorEnvironment.KotlinEnvironment(), target: RenbezaTarget?) {

	/**
	 * Overloads without a target pass null, so target falls back to RenbezaTarget.ANY.
	 */
	constructor(id: String, merchant: String = id, secret: IntArray, environment: IntegratorEnvironment = IntegratorEnvironment.KotlinEnvironment())
			: this(id, merchant, secret, environment, null)
	/**
	 * Only the primary constructor stores fields; these overloads convert the secret with
	 * fromByteArray or fromHexArray and delegate.
	 */
	constructor(id: String, merchant: String = id, secret: ByteArray, environment: IntegratorEnvironment = IntegratorEnvironment.KotlinEnvironment(), target: RenbezaTarget?)
			: this(id, merchant, fromByteArray(secret), environment, target)
	constructor(id: String, merchant: String = id, secret: ByteArray, environment: IntegratorEnvironment = IntegratorEnvironment.KotlinEnvironment())
			: this(id, merchant, secret, environment, null)
	constructor(id: String, merchant: String = id, secret: CharArray, environment: IntegratorEnvironment = IntegratorEnvironment.KotlinEnvironment(), target: RenbezaTarget?)
			: this(id, merchant, fromHexArray(secret), environment, target)
	constructor(id: String, merchant: String = id, secret: CharArray, environment: IntegratorEnvironment = IntegratorEnvironment.KotlinEnvironment())
			: this(id, merchant, secret, environment, null)

    /**
     * Returns the stored secret array itself, so writes through it change what equals compares.
     */
    val credentials: IntArray
        get() = secret

    val target: RenbezaTarget = target ?: RenbezaTarget.ANY

	override fun equals(other: Any?): Boolean {

		if (other !is Integrator)
			return false
		if (this === other)
			return true

		// The secret needs contentEquals because == on arrays compares identity.
		return id == other.id &&
				merchant == other.merchant &&
				target == other.target &&
				environment == other.environment &&
				secret contentEquals other.secret
	}

	override fun hashCode(): Int {
        // The secret is left out of the hash; equal instances still hash alike because every
        // hashed field is also compared in equals.
        return Objects.hash(id, merchant, environment, target)
	}

	override fun toString(): String {

        // For id "a", merchant "b" and environment E this gives "a-b:E", and a target other than
        // ANY adds "=>target". The secret is never printed.
        val name = if (id == merchant) "$merchant:$environment" else "$id-$merchant:$environment"
		if (target == RenbezaTarget.ANY)
			return name
		else
			return "$name=>$target"
	}
}
