/*
 * Answers a transaction request by handing the logger, wait time, POS reference number, stored
 * transaction, compatibility and request to one ProcessTransactionSamples method picked by kind.
 * Kinds 0 to 2 cover refund, loyalty by reference number and loyalty with surcharge; kind 3 covers
 * payment by reference number, and kind 4 and any other value go to processPaymentWithDetails. The
 * two constructors take the same values with waitTime and posReferenceNumber in swapped order, and
 * neither checks that kind suits the transaction.
 */
package io.renbeza.client.samples;

import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.transaction.LoyaltyTransaction;
import io.renbeza.client.transaction.PaymentTransaction;
import io.renbeza.client.transaction.RefundTransaction;

public final class ProcessTransactionRequestHandler implements RequestHandlerOnRequest {
	
	// Selects which transaction sample processes the request.
	public final int kind;
	public final ClientCompatibility compatibility;
	/**
	 * Boxed, so null can be stored and is passed on unchanged to the chosen sample.
	 */
	public final Long waitTime;
	public final Logger logger;
	/**
	 * Untyped here and cast to RefundTransaction, LoyaltyTransaction or PaymentTransaction at
	 * dispatch; a transaction that does not match kind throws ClassCastException.
	 */
	public final Object transaction;
	public final String posReferenceNumber;

	public ProcessTransactionRequestHandler(
		Logger logger,
		Long waitTime,
		String posReferenceNumber,
		Object transaction,
		ClientCompatibility compatibility,
		int kind
	) {
		this.kind = kind;
		this.logger = logger;
		this.waitTime = waitTime;
		this.posReferenceNumber = posReferenceNumber;
		this.transaction = transaction;
		this.compatibility = compatibility;
	}

	public ProcessTransactionRequestHandler(
		Logger logger,
		String posReferenceNumber,
		Long waitTime,
		Object transaction,
		ClientCompatibility compatibility,
		int kind
	) {
		this.kind = kind;
		this.logger = logger;
		this.posReferenceNumber = posReferenceNumber;
		this.waitTime = waitTime;
		this.transaction = transaction;
		this.compatibility = compatibility;
	}

	@Override
	public final void onRequest(Request request) {
		switch (kind) {
			case 0: {
				ProcessTransactionSamples.processRefundWithPosReferenceNumber(logger, waitTime, posReferenceNumber, (RefundTransaction) transaction, compatibility, request);
				return;
			}
			case 1: {
				ProcessTransactionSamples.processLoyaltyWithPosReferenceNumber(logger, waitTime, posReferenceNumber, (LoyaltyTransaction) transaction, compatibility, request);
				return;
			}
			case 2: {
				// This sample and processPaymentWithDetails take posReferenceNumber before
				// waitTime, unlike the other two samples.
				ProcessTransactionSamples.processLoyaltyWithSurcharge(logger, posReferenceNumber, waitTime, (LoyaltyTransaction) transaction, compatibility, request);
				return;
			}
			case 3: {
				ProcessTransactionSamples.processPaymentWithPosReferenceNumber(logger, waitTime, posReferenceNumber, (PaymentTransaction) transaction, compatibility, request);
				return;
			}
			case 4: {
				ProcessTransactionSamples.processPaymentWithDetails(logger, posReferenceNumber, waitTime, (PaymentTransaction) transaction, compatibility, request);
				return;
			}
			default: {
				ProcessTransactionSamples.processPaymentWithDetails(logger, posReferenceNumber, waitTime, (PaymentTransaction) transaction, compatibility, request);
			}
		}
	}
}
