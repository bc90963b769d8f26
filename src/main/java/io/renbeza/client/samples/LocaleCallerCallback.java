/*
 * Routes a call's result and failure, with the logger, label and locale fixed at construction, to
 * one of two report methods in GetTransactionCallSamples. The kind decides whether the result is
 * read as a Transaction with its receipt or as a Receipt.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.Receipt;
import io.renbeza.client.domain.Transaction;

import java.util.Locale;

public final class LocaleCallerCallback implements CallerCallback {
   // Selects which sample reports the result
   public final int kind;
   public final Logger logger;
   public final String label;
   public final Locale locale;

   public LocaleCallerCallback(Logger logger, String label, Locale locale, int kind) {
      this.kind = kind;
      this.logger = logger;
      this.label = label;
      this.locale = locale;
   }

   @Override
   public final void invoke(Object result, Failure failure) {
      switch(kind) {
         case 0:
            GetTransactionCallSamples.reportTransactionWithReceipt(this.logger, this.label, this.locale, (Transaction)result, failure);
            break;
         // Every kind other than 0, negative values included, reads the result as a Receipt. A
         // result of another type throws ClassCastException here.
         default:
            GetTransactionCallSamples.reportReceipt(this.logger, this.label, this.locale, (Receipt)result, failure);
      }
   }
}
