/*
 * A named transaction type, with a static map from each TransactionTypes constant's name to the
 * constant, filled once in declaration order.
 */
package app.transaction2;

import io.renbeza.client.domain.TransactionType;
import io.renbeza.client.domain.TransactionTypes;

import java.util.LinkedHashMap;

import collections.MapUtil;

public final class TransactionTypeValue extends NamedEntry implements TransactionType {
	public TransactionTypeValue(String value) {
		super(value);
	}



	public static final LinkedHashMap TYPES_BY_NAME;
	static {
		TransactionTypes[] types = TransactionTypes.values();
		int capacity = MapUtil.mapCapacity(types.length);
		// The initial capacity never drops below 16, however few constants exist.
		int initialCapacity = capacity < 16 ? 16 : capacity;
		LinkedHashMap destination = new LinkedHashMap<>(initialCapacity);

		for (TransactionTypes it : types) {
			destination.put(it.name(), it);
		}

		TYPES_BY_NAME = destination;
	}
}
