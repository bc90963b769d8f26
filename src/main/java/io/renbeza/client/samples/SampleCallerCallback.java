/*
 * Dispatches a call's result and failure to one of four sample report methods, chosen by the kind
 * set at construction, and passes along the logger and label. Kinds 0 and 1 report store lookups
 * from GetConfigCallSamples, and kind 2 reports a fetched transaction. Every other value reports a
 * pending transaction from ProcessTransactionCallSamples.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;

import java.util.List;

public final class SampleCallerCallback implements CallerCallback {
   // Selects which sample reports the result
   public final int kind;
   public final Logger logger;
   public final String label;

   public SampleCallerCallback(Logger logger, String label, int kind) {
      this.kind = kind;
      this.logger = logger;
      this.label = label;
   }

   @Override
   public final void invoke(Object result, Failure failure) {
      switch(kind) {
         case 0:
            GetConfigCallSamples.reportStoreByAcquirerStoreId(this.logger, this.label, (Store)result, failure);
            break;
         case 1:
            // The cast to List<Store> is unchecked, so element types are not verified at this
            // point.
            GetConfigCallSamples.reportStoresByQuery(this.logger, this.label, (List<Store>)result, failure);
            break;
         case 2:
            GetTransactionCallSamples.reportTransaction(this.logger, this.label, (Transaction)result, failure);
            break;
         // Catches every kind outside 0 to 2, including negatives.
         default:
            ProcessTransactionCallSamples.logPendingTransactionResult(this.logger, this.label, (Transaction)result, failure);
      }
   }
}
