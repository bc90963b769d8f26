/*
 * Handles an incoming request in one of two ways, set by kind. Kind 0 treats the target as a Tier
 * and hands it with the request to ProcessPendingTransaction.Caller.setReceiptAndProcess. Any
 * other kind treats the target as a PaymentCallback, prints the request's id, code and
 * capabilities with the callback to standard output, then processes the request.
 */
package io.renbeza.client.transaction;

import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.Tier;

import app.payment.PaymentCallback;

public final class TransactionRequestHandler implements RequestHandlerOnRequest {
   // Selects which handler processes the request
   public final int kind;
   public final Object target;

   public TransactionRequestHandler(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onRequest(Request request) {
      switch(kind) {
         case 0:
            ProcessPendingTransaction.Caller.setReceiptAndProcess((Tier)this.target, request);
            break;
         default:
            PaymentCallback callback = (PaymentCallback)this.target;
            System.out.format("Got request id for payment: (%s, %d) -> %s: %s", request.getId(), request.getRequestCode(), callback, request.getCapabilities());
            request.process();
      }
   }
}
