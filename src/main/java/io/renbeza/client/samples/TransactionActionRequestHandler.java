/*
 * Logs an incoming payment request and its request options, then releases it with
 * request.process(). mustAbort only changes the wording, to "loyalty payment" when true and
 * "payment" when false; kind 0 and any other kind run the same three steps.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.transaction.TransactionAction;

public final class TransactionActionRequestHandler implements RequestHandlerOnRequest {
	
	// Selects which sample handles the request.
	public final int kind;
	public final Object action;
	public final boolean mustAbort;
	public final Logger logger;

	public TransactionActionRequestHandler(
		Logger logger,
		boolean mustAbort,
		TransactionAction action,
		int kind
	) {
		this.kind = kind;
		this.logger = logger;
		this.mustAbort = mustAbort;
		this.action = action;
	}

	@Override
	public final void onRequest(Request request) {
		switch (kind) {
			case 0: {
				// The cast to TransactionAction cannot fail for a value set here, because the
				// constructor accepts only that type; the options are logged as they stand just
				// before processing.
				logger.invoke("Got request id for %s: %s -> %s", mustAbort ? "loyalty payment" : "payment", request.getId(), (TransactionAction) action);
				logger.invoke("Request Renbeza app to use request options: %s", request.getOptions());
				request.process();
				return;
			}
			default: {
				logger.invoke("Got request id for %s: %s -> %s", mustAbort ? "loyalty payment" : "payment", request.getId(), (TransactionAction) action);
				logger.invoke("Request Renbeza app to use request options: %s", request.getOptions());
				request.process();
			}
		}
	}
}
