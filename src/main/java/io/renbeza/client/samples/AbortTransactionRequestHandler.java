/*
 * Answers an incoming request by passing the logger, the stored action, the timeout and the
 * request to the AbortProcessTransactionSamples method for the transaction type picked by kind.
 * The action is held as TransactionAction and narrowed only at dispatch, so the constructor
 * accepts any action while onRequest needs it to match kind.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.transaction.CancellationTransaction;
import io.renbeza.client.transaction.PaymentTransaction;
import io.renbeza.client.transaction.RefundTransaction;
import io.renbeza.client.transaction.TransactionAction;

public final class AbortTransactionRequestHandler implements RequestHandlerOnRequest {
	
	// 0 refund, 1 cancellation, any other value payment.
	public final int kind;
	public final long timeout;
	public final TransactionAction action;
	public final Logger logger;

	public AbortTransactionRequestHandler(
		Logger logger,
		TransactionAction action,
		long timeout,
		int kind
	) {
		this.kind = kind;
		this.logger = logger;
		this.action = action;
		this.timeout = timeout;
	}

	@Override
	public final void onRequest(Request request) {
		// A kind that disagrees with the action's class, such as kind 0 with a PaymentTransaction,
		// throws ClassCastException here, before the sample method runs.
		switch (kind) {
			case 0: {
				AbortProcessTransactionSamples.processRefundRequest(logger, (RefundTransaction) action, timeout, request);
				return;
			}
			case 1: {
				AbortProcessTransactionSamples.processCancellationRequest(logger, (CancellationTransaction) action, timeout, request);
				return;
			}
			default: {
				AbortProcessTransactionSamples.processPaymentRequest(logger, (PaymentTransaction) action, timeout, request);
			}
		}
	}
}
