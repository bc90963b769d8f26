package io.renbeza.client.domain

import io.renbeza.client.fromHexArray
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.RenbezaApp

import java.util.concurrent.ConcurrentHashMap

/**
 * The batch type as hexadecimal character.
 *
 * @property type the underlying character type.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
class BatchType private constructor(val type: Char) {

	/**
	 * The numeric value of the hexadecimal [type].
	 */
	val ordinal: Int = fromHexArray(charArrayOf('0', type))[0].toInt()

	/**
	 * Compares this [BatchType] against the specified object. The result is `true` if and only if the
	 * argument is not `null` and is a [BatchType] object that represents the same type as this one.
	 */
	override fun equals(other: Any?): Boolean {
		return if (other !is BatchType) {
			false
		} else if (other === this) {
			true
		} else type == other.type
	}

	override fun hashCode(): Int {
		return type.hashCode()
	}

	override fun toString(): String {
		return type.toString()
	}

	companion object Types {
		/**
		 * Returns the (immutable) [BatchType] object for the given hexadecimal digit, or raises an
		 * [IllegalArgumentException] if the [type] is not a hexadecimal digit. Lower case digits are upper-cased.
		 */
		@JvmStatic
		fun of(type: Char): BatchType {
			var type = type
			if (type in '0'..'9'
				|| type in 'A'..'F'
			) {
				// already an upper case hexadecimal digit
			} else if (type in 'a'..'f') {
				// accept lower case
				type = type.uppercaseChar()
			} else {
				throw IllegalArgumentException("!$type")
			}
			// There is one entry per digit, so the cache holds at most 16 entries. equals and
			// hashCode use only type, so comparisons do not depend on which instance is returned.
			return typeCache.getOrPut(type) { BatchType(type) }
		}

		/**
		 * Returns the [BatchType] for the leading digit of the hexadecimal representation of [ordinal].
		 */
		@JvmStatic
		fun of(ordinal: Int): BatchType {
			// Only the leading hex digit is kept. For example, 10 gives "a" and so A, 26 gives
			// "1a" and so 1, and -1 gives "ffffffff" and so F.
			return of(Integer.toHexString(ordinal)[0])
		}

		/**
		 * Get a representation of the [BatchType] from the given [type] or return `null` if
		 * the [type] is `null` or blank.
		 */
		@JvmStatic
		fun of(type: String?): BatchType? {
			// Only the first character counts, and it is not trimmed, so " a" is rejected by
			// of(Char).
			return if (type.isNullOrBlank()) null else of(type[0])
		}

		/**
		 * The internal batch type cache for all existing batch types.
		 */
		private val typeCache = ConcurrentHashMap<Char, BatchType>(16, 1.0f)
	}
}
