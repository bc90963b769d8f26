/*
 * Applies one stored value to transaction request options, choosing the helper by the kind given
 * at construction. Kinds 0 to 2 treat the value as a Locale and hand it to
 * CancellationTransaction.Caller.applyLocale or to one of two TransactionActionsSuspendKt helpers.
 * Any other kind treats it as a Tier.
 */
package io.renbeza.client.transaction;

import io.renbeza.client.Request;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.Tier;

import java.io.Serializable;
import java.util.Locale;

public final class TransactionOptionsHandler implements RequestHandlerOnTransactionRequestOptions {
   // Selects which handler receives the options
   public final int kind;
   public final Serializable value;

   public TransactionOptionsHandler(int kind, Serializable value) {
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final void onRequestOptions(Request request, RequestOptions options, TransactionRequestOptions transactionOptions) {
      switch(kind) {
         case 0:
            CancellationTransaction.Caller.applyLocale((Locale)this.value, request, options, transactionOptions);
            break;
         case 1:
            TransactionActionsSuspendKt.applyLocaleOptions((Locale)this.value, request, options, transactionOptions);
            break;
         case 2:
            TransactionActionsSuspendKt.applyLocale((Locale)this.value, request, options, transactionOptions);
            break;
         // The value is cast only here, so a Tier stored with kind 0 to 2, or a Locale stored with
         // another kind, throws ClassCastException when options arrive.
         default:
            TransactionActionsSuspendKt.applyTier((Tier)this.value, request, options, transactionOptions);
      }
   }
}
