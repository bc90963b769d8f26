/*
 * Receives the outcome of a transaction call and routes it to one of four logging samples in
 * AbortProcessTransactionCallSamples, picked by kind: 0 loyalty, 1 refund, 2 cancellation, any
 * other value payment. Each sample gets the shared AtomicReference and the logger along with the
 * result and the failure.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.Transaction;

import java.util.concurrent.atomic.AtomicReference;

public final class AbortTransactionCallback implements CallerCallback {
	
	// Selects which abort sample receives the transaction.
	public final int kind;
	public final AtomicReference reference;
	public final Logger logger;

	public AbortTransactionCallback(AtomicReference reference, Logger logger, int kind) {
		this.kind = kind;
		this.reference = reference;
		this.logger = logger;
	}

	@Override
	public final void invoke(Object result, Failure failure) {
		// result is cast to Transaction before dispatch; a null result passes the cast, but a
		// result of any other type throws ClassCastException.
		switch (kind) {
			case 0: {
				AbortProcessTransactionCallSamples.logLoyaltyResult(reference, logger, (Transaction) result, failure);
				return;
			}
			case 1: {
				AbortProcessTransactionCallSamples.logRefundResult(reference, logger, (Transaction) result, failure);
				return;
			}
			case 2: {
				AbortProcessTransactionCallSamples.logCancellationResult(reference, logger, (Transaction) result, failure);
				return;
			}
			default: {
				AbortProcessTransactionCallSamples.logPaymentResult(reference, logger, (Transaction) result, failure);
			}
		}
	}
}
