/*
 * Card scheme identified only by a numeric id, with id 0 mapped to the shared NO_SCHEME.
 */
package io.renbeza.client.domain

import io.renbeza.client.notAvailable

class Scheme private constructor(
	val id: Int,
	val name: String?
) {

	override fun equals(other: Any?): Boolean {
		if (other !is Scheme) {
			return false
		}
		if (other === this) {
			return true
		}
		// The name is ignored.
		return id == other.id
	}

	override fun hashCode(): Int {
		return id.hashCode()
	}

	override fun toString(): String {
		return if (name.notAvailable()) {
			id.toString()
		} else "$id:$name"
	}

	companion object {
		@JvmStatic
		@JvmOverloads
		fun of(id: Int, name: String? = null): Scheme {
			// For id 0, any given name is discarded.
			return if (id == 0) NO_SCHEME else Scheme(id, name)
		}

		@JvmField
		val NO_SCHEME = Scheme(0, "N/A")
	}
}
