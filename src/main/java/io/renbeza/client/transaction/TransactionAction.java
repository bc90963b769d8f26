/*
 * Specializes Action for transactions. The onFailure default only defers to Action's own default,
 * and onSuccess stays abstract; both carry @HandledThread.
 */
package io.renbeza.client.transaction;

import io.renbeza.client.Action;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.meta.HandledThread;

public interface TransactionAction<T> extends Action<T> {
   @Override
   @HandledThread
   default void onFailure(Manager<?> manager, Request request, Failure failure) {
      Action.super.onFailure(manager, request, failure);
   }

   @Override
   @HandledThread
   void onSuccess(Request request, T result);
}
