/*
 * Exposes the two request-option setters of TransactionUtil__TransactionRequestOptionsKt as public
 * static calls and defines a failure-code range from 1000 to 1999.
 */
package io.renbeza.client.transaction;

import kotlin.Pair;

public final class TransactionUtil {
   public static final int TRANSACTION_FAILURE_CODE_MAX = 1999;
   public static final int TRANSACTION_FAILURE_CODE_MIN = 1000;

   public static final void set(TransactionRequestOptions options, int index, Pair pair) {
      TransactionUtil__TransactionRequestOptionsKt.set(options, index, pair);
   }

   public static final void set(TransactionRequestOptions options, int index, String text) {
      TransactionUtil__TransactionRequestOptionsKt.set(options, index, text);
   }
}
