package io.renbeza.client;

/**
 * An action that the Renbeza app processes over time (with a screen of its own) and that may send
 * processing updates while it does.
 */
public interface ProcessingAction<R> extends Action<R> {

	/**
	 * Whether processing updates are asked for when the request options leave it open; false
	 * unless an implementer overrides it.
	 */
	default boolean getProcessingUpdates() {
		return false;
	}

}
