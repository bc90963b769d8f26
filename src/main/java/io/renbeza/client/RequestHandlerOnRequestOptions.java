/*
 * Callback that takes a Request together with its RequestOptions; RequestOptionsHandler implements
 * it.
 */
package io.renbeza.client;

import io.renbeza.client.meta.HandledThread;

public interface RequestHandlerOnRequestOptions extends CallbackMethod {
	@HandledThread
	void onRequestOptions(Request request, RequestOptions options);
}
