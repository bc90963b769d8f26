/*
 * Receives a transaction result and passes it, with the AtomicReference, logger and name, to a
 * ProcessTransactionCallSamples logger: kind 0 logs a payment with surcharge, any other kind a
 * stored-card result. The reference is kept as given, so the samples work on the caller's own
 * AtomicReference.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.Transaction;

import java.util.concurrent.atomic.AtomicReference;

public final class TransactionResultCallback implements CallerCallback {
	
	// Selects which sample callback receives the transaction.
	public final int kind;
	public final String name;
	public final AtomicReference reference;
	public final Logger logger;

	public TransactionResultCallback(AtomicReference reference, Logger logger, String name, int kind) {
		this.kind = kind;
		this.reference = reference;
		this.logger = logger;
		this.name = name;
	}

	@Override
	public final void invoke(Object result, Failure failure) {
		// A result that is not a Transaction throws ClassCastException before either sample runs.
		switch (kind) {
			case 0: {
				ProcessTransactionCallSamples.logPaymentSurchargeResult(reference, logger, name, (Transaction) result, failure);
				return;
			}
			default: {
				ProcessTransactionCallSamples.logStoreCardResult(reference, logger, name, (Transaction) result, failure);
			}
		}
	}
}
