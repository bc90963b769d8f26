package io.renbeza.client.transaction;

import tuples.Pair2;

final class TransactionUtil__TransactionRequestOptionsKt {
   public static final void set(TransactionRequestOptions options, int index, String text) {
      options.appText(index, text);
   }

   // The first element becomes the title, the second the text
   public static final void set(TransactionRequestOptions options, int index, Pair2 pair) {
      // A non-String element throws ClassCastException. Because the title is set first, a bad
      // second element leaves the title already set.
      options.appTitle(index, (String) pair.first);
      options.appText(index, (String) pair.second);
   }
}
