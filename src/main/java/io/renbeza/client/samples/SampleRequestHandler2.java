/*
 * Logs an incoming request together with the configured limit and action, then calls process() on
 * it. Kind 0 logs a maximum number of stores and kind 2 a maximum number of transactions, each
 * with the request code. Kind 1 logs an approximate number of stores, and any other kind an
 * approximate number of transactions, both without the code.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Action;
import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;

public final class SampleRequestHandler2 implements RequestHandlerOnRequest {

	// Selects which sample handles the request
	public final int kind;
	public final Logger logger;
	public final Action action;
	public final int limit;

	public SampleRequestHandler2(Logger logger, int limit, Action action, int kind) {
		this.kind = kind;
		this.logger = logger;
		this.limit = limit;
		this.action = action;
	}

	@Override
	public final void onRequest(Request request) {
		switch (this.kind) {
			case 0: {
				Action action = this.action;
				this.logger.invoke("Got request id to get max %d stores: (%s, %d) -> %s", this.limit, request.getId(), request.getRequestCode(), action);
				// Each branch ends in process() and a return, so no case falls through into the
				// next.
				request.process();
				return;
			}
			case 1: {
				Action action = this.action;
				this.logger.invoke("Got request id to get ~%d stores: %s -> %s", this.limit, request.getId(), action);
				request.process();
				return;
			}
			case 2: {
				Action action = this.action;
				this.logger.invoke("Got request id to get max %d transactions: (%s, %d) -> %s", this.limit, request.getId(), request.getRequestCode(), action);
				request.process();
				return;
			}
			default: {
				Action action = this.action;
				this.logger.invoke("Got request id to get ~%d transactions: %s -> %s", this.limit, request.getId(), action);
				request.process();
				return;
			}
		}
	}
}
