/*
 * The default onRequestOptions forwards to a three-argument variant. It passes the options a
 * second time as TransactionRequestOptions when they are of that type, and null otherwise, so
 * implementers must accept a null third argument.
 */
package io.renbeza.client.transaction;

import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import io.renbeza.client.RequestOptions;

public interface RequestHandlerOnTransactionRequestOptions extends RequestHandlerOnRequestOptions {
   @Override
   default void onRequestOptions(Request request, RequestOptions options) {
      this.onRequestOptions(request, options, options instanceof TransactionRequestOptions ? (TransactionRequestOptions)options : null);
   }

   void onRequestOptions(Request request, RequestOptions options, TransactionRequestOptions transactionOptions);
}
