/*
 * Single-method callback that takes a Request; Manager.requestFor accepts it, and RequestHandler2
 * implements it.
 */
package io.renbeza.client;

import io.renbeza.client.meta.HandledThread;

public interface RequestHandlerOnRequest extends CallbackMethod {
	@HandledThread
	void onRequest(Request request);
}
