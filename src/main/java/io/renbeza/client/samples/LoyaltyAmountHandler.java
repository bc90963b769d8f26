/*
 * Supplies the amount for a loyalty transaction when asked for it: kind 0 answers in place, kind 1
 * defers to the late-amount sample and any other kind to the regular amount sample in
 * ProcessTransactionCallSuspendSamples.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Action;
import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount;
import io.renbeza.client.transaction.LoyaltyTransaction;

public final class LoyaltyAmountHandler implements LoyaltyTransactionOnAmount {
	
	// Selects which sample supplies the amount.
	public final int kind;
	public final Logger logger;

	public LoyaltyAmountHandler(Logger logger, int kind) {
		this.kind = kind;
		this.logger = logger;
	}

	@Override
	public final void onAmount(Request request, LoyaltyToken token, Action.Callback callback) {
		switch (kind) {
			case 0: {
				// The request's action is cast to LoyaltyTransaction, so another action type
				// throws ClassCastException; the token's fields are logged before the callback
				// receives the action's amount after div(2).
				LoyaltyTransaction loyaltyTransaction = (LoyaltyTransaction) request.getAction();
				logger.invoke("Incoming loyalty token: %s -> (%s, %s, %s, %s)", request, token.getToken(), token.getScheme(), token.getPartialPan(), token.getAid());
				callback.invoke(request, loyaltyTransaction.getAmount().div(2));
				return;
			}
			case 1: {
				ProcessTransactionCallSuspendSamples.supplyLateLoyaltyAmount(logger, request, token, callback);
				return;
			}
			default: {
				ProcessTransactionCallSuspendSamples.supplyLoyaltyAmount(logger, request, token, callback);
			}
		}
	}
}
