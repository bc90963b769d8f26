/*
 * Declares a step that, given a request and a short-lived loyalty token, delivers an Amount
 * through the supplied Action.Callback; onAmount carries @HandledThread.
 */
package io.renbeza.client.transaction;

import io.renbeza.client.Action;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.meta.HandledThread;
import io.renbeza.client.meta.ShortLived;

public interface LoyaltyTransactionOnAmount extends Action.AwaitingCallbackMethod {
   @HandledThread
   void onAmount(Request request, @ShortLived LoyaltyToken token, Action.Callback<Amount> callback);
}
