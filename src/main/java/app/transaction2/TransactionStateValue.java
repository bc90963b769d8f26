/*
 * A named transaction state that never reports itself final, with a static map from each
 * TransactionStates constant's name to the constant.
 */
package app.transaction2;

import io.renbeza.client.domain.TransactionState;
import io.renbeza.client.domain.TransactionStates;

import java.util.LinkedHashMap;

import collections.MapUtil;

public final class TransactionStateValue extends NamedEntry implements TransactionState {
	@Override
	public final boolean getFinal() {
		return false;
	}

	public TransactionStateValue(String value) {
		super(value);
	}



	public static final LinkedHashMap STATES_BY_NAME;
	static {
		TransactionStates[] states = TransactionStates.values();
		int capacity = MapUtil.mapCapacity(states.length);
		// The map starts with at least 16 slots and keeps declaration order.
		int initialCapacity = capacity < 16 ? 16 : capacity;
		LinkedHashMap destination = new LinkedHashMap<>(initialCapacity);

		for (TransactionStates it : states) {
			destination.put(it.name(), it);
		}

		STATES_BY_NAME = destination;
	}
}
