package io.renbeza.client.samples;

import android.os.Handler;

import io.renbeza.client.Client;
import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;

/**
 * One handler for thirteen samples. First and second are untyped and cast per kind, so each caller
 * must pair kind with the exact argument types, or onRequest throws ClassCastException.
 */
public final class SampleRequestHandler implements RequestHandlerOnRequest {
	
	// Selects which sample handles the request and how first and second are cast.
	public final int kind;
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
				// First is a Logger for every kind except 2.
				AbortProcessTransactionSamples.processLoyaltyRequest((Logger) first, (_abortLoyaltyTransactionSample$loyaltyPayment$1) second, request);
				return;
			}
			case 1: {
				ClientSamples.handleClientRequest((Logger) first, (Client) second, request);
				return;
			}
			case 2: {
				// Kind 2 is the only branch whose second argument is an android Handler.
				ClientSamples.postRequest((kotlin.jvm.functions.Function5) first, (Handler) second, request);
				return;
			}
			case 3: {
				GetTransactionSamples.handleGetTransactionRequest((Logger) first, (GetTransactionSamples$getTransactionSample$transaction$1) second, request);
				return;
			}
			case 4: {
				ProcessTransactionSamples.processPaymentWithReceipt((Logger) first, (ProcessTransactionSamples$paymentTransactionWithReceiptSample$payment$1) second, request);
				return;
			}
			case 5: {
				ProcessTransactionSamples.processLoyaltyWithProcessingUpdates((Logger) first, (_loyaltyTransactionWithProcessingUpdatesSample$loyaltyPayment$1) second, request);
				return;
			}
			case 6: {
				ProcessTransactionSamples.processPayment((Logger) first, (ProcessTransactionSamples$paymentTransactionSample$payment$1) second, request);
				return;
			}
			case 7: {
				ProcessTransactionSamples.processPaymentLateAmount((Logger) first, (ProcessTransactionSamples$paymentTransactionLateAmountSample$payment$1) second, request);
				return;
			}
			case 8: {
				ProcessTransactionSamples.processRefundLateAmount((Logger) first, (ProcessTransactionSamples$refundTransactionLateAmountSample$refund$1) second, request);
				return;
			}
			case 9: {
				RequestHandlingSamples.handleFirstPaymentRequest((Logger) first, (RequestHandlingSamples$actionImplementsRequestHandlerSample$payment1$1) second, request);
				return;
			}
			case 10: {
				RequestHandlingSamples.handleActivityToResumeRequest((Logger) first, (RequestHandlingSamples$activityToResumeSample$payment$1) second, request);
				return;
			}
			case 11: {
				RequestHandlingSamples.handleProcessingUpdatesRequest((Logger) first, (_paymentTransactionWithProcessingUpdatesSample$payment$1) second, request);
				return;
			}
			default: {
				// Kinds 12 and up, and negative kinds, reach the second-payment handler, which
				// expects the payment2 object rather than the payment1 object that kind 9 takes.
				RequestHandlingSamples$actionImplementsRequestHandlerSample$payment1$1.handleSecondPaymentRequest((Logger) first,
					(RequestHandlingSamples$actionImplementsRequestHandlerSample$payment2$1) second, request);
			}
		}
	}
}
