/*
 * Passes the outcome of a store lookup, with the handle and logger captured at construction, to
 * GetConfigCallSamples.reportStoreById, casting the result to Store.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.domain.Store;

public final class StoreConfigCallback implements CallerCallback {
   public final Logger logger;
   public final long handle;

   public StoreConfigCallback(long handle, Logger logger) {
      this.logger = logger;
      this.handle = handle;
   }

   @Override
   public final void invoke(Object result, Failure failure) {
      GetConfigCallSamples.reportStoreById(this.logger, this.handle, (Store)result, failure);
   }
}
