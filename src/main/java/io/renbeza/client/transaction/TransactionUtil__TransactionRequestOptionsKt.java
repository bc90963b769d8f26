package io.renbeza.client.transaction;

import kotlin.Pair;

final class TransactionUtil__TransactionRequestOptionsKt {
   public static final void set(TransactionRequestOptions options, int index, String text) {
      options.appText(index, text);
   }

   // The first element becomes the title, the second the text
   public static final void set(TransactionRequestOptions options, int index, Pair pair) {
      // A non-String element throws ClassCastException. Because the title is set first, a bad
      // second element leaves the title already set.
      options.appTitle(index, (String) pair.getFirst());
      options.appText(index, (String) pair.getSecond());
   }
}
