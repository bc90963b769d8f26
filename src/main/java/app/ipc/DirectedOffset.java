/*
 * An offset paired with an inclusive flag and compared by both fields; it keys pending replies and
 * per-offset request times.
 */
package app.ipc;

import text.Strings;

public final class DirectedOffset {

	final public int offset;
	final public boolean inclusive;

	public DirectedOffset(int offset, boolean inclusive) {
		this.offset = offset;
		this.inclusive = inclusive;
	}

	public final int hashCode() {
		// For example, offset 5 hashes to 156 when inclusive and 155 when not.
		int hash = Integer.hashCode(this.offset) * 31;
		hash += this.inclusive ? 1 : 0;
		return hash;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof DirectedOffset)) {
			return false;
		} else {
			DirectedOffset other = (DirectedOffset) obj;
			if (this.offset != other.offset) {
				return false;
			} else {
				return this.inclusive == other.inclusive;
			}
		}
	}

	public final String toString() {
		// An exclusive offset prints as the number followed by "=>", for example "7=>".
		return this.inclusive ? (String) Strings.withSign(this.offset, "<=") : (String) ("" + this.offset + "=>");
	}
}
