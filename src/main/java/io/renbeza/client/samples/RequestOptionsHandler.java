/*
 * Sets options for a transaction request by passing the request, its RequestOptions and its
 * TransactionRequestOptions to ProcessTransactionCallSuspendSamples: kind 0 goes to
 * applyRequestOptions, any other kind to applyTransactionRequestOptions. No options are changed in
 * this class itself.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Request;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions;
import io.renbeza.client.transaction.TransactionRequestOptions;

public final class RequestOptionsHandler implements RequestHandlerOnTransactionRequestOptions {
	
	// Selects which sample sets the options.
	public final int kind;

	public RequestOptionsHandler(int kind) {
		this.kind = kind;
	}

	@Override
	public final void onRequestOptions(Request request, RequestOptions options, TransactionRequestOptions transactionOptions) {
		switch (kind) {
			case 0: {
				ProcessTransactionCallSuspendSamples.applyRequestOptions(request, options, transactionOptions);
				return;
			}
			default: {
				ProcessTransactionCallSuspendSamples.applyTransactionRequestOptions(request, options, transactionOptions);
			}
		}
	}
}
