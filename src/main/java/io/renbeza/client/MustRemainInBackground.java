/*
 * Extends ProcessingAction with two optional hooks: a result callback that does nothing and an
 * early-result flag that returns false. Implementations override only the hooks they need.
 */
package io.renbeza.client;

import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.HandledThread;
import io.renbeza.client.meta.RenbezaApp;

public interface MustRemainInBackground<R> extends ProcessingAction<R> {

	@Compatibility(
			note = "no result",
			operator = RenbezaApp.LessThan,
			version = "1.4.2",
			outcome = io.renbeza.client.meta.Outcome.UNSUPPORTED
	)
	@HandledThread
	default void onResult(Request request,
	//
							  R result, Failure failure//
						 ) {
		// no-op by default
	}

	@Compatibility(
			note = "no result",
			operator = RenbezaApp.LessThan,
			version = "1.4.2",
			outcome = io.renbeza.client.meta.Outcome.UNSUPPORTED
	)
	default boolean getEarlyResult() {
		return false;
	}


}
