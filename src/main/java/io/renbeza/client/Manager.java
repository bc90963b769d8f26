package io.renbeza.client;

import io.renbeza.client.meta.HandledThread;

public interface Manager<A extends Action<?>> extends LogProvider, Requests {

	/**
	 * Convenience method for {@link #requestFor(Action, Long, RequestHandlerOnRequest)} without a request code.
	 */
	default boolean requestFor(A action, @HandledThread RequestHandlerOnRequest handler) {
		return requestFor(action, null, handler);
	}

	/**
	 * Full form of requestFor. A null code means no request code, which is what the two-argument
	 * overload passes.
	 */
	boolean requestFor(A action, Long code,
			@HandledThread
			RequestHandlerOnRequest handler);

	RequestOptions options(Request request);

	Client getClient();

	boolean process(Request request);

}
