/*
 * Serves as one request handler for many samples, choosing by kind both the action and how its two
 * untyped values are read. Most kinds treat first as a Logger and second as the transaction or
 * value passed to a ClientSamples, AbortProcessTransactionSamples or ProcessTransactionSamples
 * method; kind 2 instead reads first as a five-argument Kotlin function and second as an Android
 * Handler. Kinds 3 and 9 to 11, and the default, log the request and call request.process()
 * themselves.
 */
package io.renbeza.client.samples;

import android.os.Handler;

import io.renbeza.client.Client;
import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.Tier;
import io.renbeza.client.transaction.LoyaltyTransaction;
import io.renbeza.client.transaction.TransactionRequestOptions;
import io.renbeza.client.transaction.PaymentTransaction;
import io.renbeza.client.transaction.RefundTransaction;

public final class SampleRequestHandler implements RequestHandlerOnRequest {
	
	// Selects which sample handles the request and how first and second are cast.
	public final int kind;
	/**
	 * A Logger for every kind except 2; a value of the wrong type throws ClassCastException only
	 * when its branch runs.
	 */
	public final Object first;
	public final Object second;

	public SampleRequestHandler(Object first, Object second, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void onRequest(Request request) {
		switch (kind) {
			case 0: {
				AbortProcessTransactionSamples.processLoyaltyRequest((Logger) first, (LoyaltyTransaction) second, request);
				return;
			}
			case 1: {
				ClientSamples.handleClientRequest((Logger) first, (Client) second, request);
				return;
			}
			case 2: {
				ClientSamples.postRequest((kotlin.jvm.functions.Function5) first, (Handler) second, request);
				return;
			}
			case 3: {
				((Logger) first).invoke("Got request id for get transaction: %s -> %s", request.getId(), second);
				((TransactionRequestOptions) request.options()).setReceipt(Tier.REMOTE);
				request.process();
				return;
			}
			case 4: {
				ProcessTransactionSamples.processPaymentWithReceipt((Logger) first, (PaymentTransaction) second, request);
				return;
			}
			case 5: {
				ProcessTransactionSamples.processLoyaltyWithProcessingUpdates((Logger) first, (LoyaltyTransaction) second, request);
				return;
			}
			case 6: {
				ProcessTransactionSamples.processPayment((Logger) first, (PaymentTransaction) second, request);
				return;
			}
			case 7: {
				ProcessTransactionSamples.processPaymentLateAmount((Logger) first, (PaymentTransaction) second, request);
				return;
			}
			case 8: {
				ProcessTransactionSamples.processRefundLateAmount((Logger) first, (RefundTransaction) second, request);
				return;
			}
			case 9: {
				((Logger) first).invoke("Got request id for first payment: (%d, %s) -> %s", request.getRequestCode(), request.getId(), second);
				request.process();
				return;
			}
			case 10: {
				((Logger) first).invoke("Got request id for payment: (%d, %s) -> %s", request.getRequestCode(), request.getId(), second);
				request.process();
				return;
			}
			case 11: {
				((Logger) first).invoke("Got request id for payment: %s -> %s", request.getId(), second);
				// Processing updates are switched on before process() is called; the other kinds
				// that only log leave the options as they are.
				request.getOptions().setProcessingUpdates(true);
				request.process();
				return;
			}
			default: {
				((Logger) first).invoke("Got request id for second payment: (%d, %s) -> %s", request.getRequestCode(), request.getId(),
					second);
				request.process();
			}
		}
	}
}
