/*
 * Receives a transaction result and passes it, with the logger and the scheme given at
 * construction, to ProcessTransactionCallSamples.logSchemePaymentResult; every kind makes that
 * same call.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.Transaction;

public final class TransactionCallerCallback implements CallerCallback {
	
	// Selects which sample callback receives the transaction.
	public final int kind;
	public final Logger logger;
	public final Scheme scheme;

	public TransactionCallerCallback(Logger logger, Scheme scheme, int kind) {
		this.kind = kind;
		this.logger = logger;
		this.scheme = scheme;
	}

	@Override
	public final void invoke(Object result, Failure failure) {
		// A result that is not a Transaction throws ClassCastException before logging, while a
		// null result passes through.
		switch (kind) {
			case 0: {
				ProcessTransactionCallSamples.logSchemePaymentResult(logger, scheme, (Transaction) result, failure);
				return;
			}
			default: {
				ProcessTransactionCallSamples.logSchemePaymentResult(logger, scheme, (Transaction) result, failure);
			}
		}
	}
}
