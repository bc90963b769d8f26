/*
 * Supplies the amount for a loyalty transaction by handing the stored amount, the request, the
 * token and the callback to AbortProcessTransactionCallSamples.invokeWithHalfAmount. The kind
 * given at construction picks the branch, and every branch, the default included, makes that same
 * call, so the callback is answered there and not here.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Action;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount;

public final class AbortLoyaltyAmountHandler implements LoyaltyTransactionOnAmount {
	
	// Selects which abort sample supplies the amount.
	public final int kind;
	public final Amount amount;

	public AbortLoyaltyAmountHandler(Amount amount, int kind) {
		this.kind = kind;
		this.amount = amount;
	}

	@Override
	public final void onAmount(Request request, LoyaltyToken token, Action.Callback callback) {
		switch (kind) {
			case 0: {
				AbortProcessTransactionCallSamples.invokeWithHalfAmount(amount, request, token, callback);
				return;
			}
			case 1: {
				AbortProcessTransactionCallSamples.invokeWithHalfAmount(amount, request, token, callback);
				return;
			}
			default: {
				AbortProcessTransactionCallSamples.invokeWithHalfAmount(amount, request, token, callback);
			}
		}
	}
}
