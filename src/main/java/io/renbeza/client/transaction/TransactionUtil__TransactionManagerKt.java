/*
 * Holds nine empty static methods whose only content is the @HandledThread annotation. Each is
 * named after one of the batch, list, receipt or single-transaction callback, consumer or action
 * types. Calling any of them does nothing.
 */
package io.renbeza.client.transaction;

import io.renbeza.client.meta.HandledThread;

final class TransactionUtil__TransactionManagerKt {
   @HandledThread
   public static void BatchCallback$annotations() {
   }

   @HandledThread
   public static void BatchConsumer$annotations() {
   }

   @HandledThread
   public static void ListTransactionAction$annotations() {
   }

   @HandledThread
   public static void ListTransactionCallback$annotations() {
   }

   @HandledThread
   public static void ListTransactionConsumer$annotations() {
   }

   @HandledThread
   public static void ReceiptCallback$annotations() {
   }

   @HandledThread
   public static void ReceiptConsumer$annotations() {
   }

   @HandledThread
   public static void SingleTransactionCallback$annotations() {
   }

   @HandledThread
   public static void SingleTransactionConsumer$annotations() {
   }
}
