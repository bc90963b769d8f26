/*
 * Callback that receives a typed value together with an integer status.
 */
package io.renbeza.client;

public interface OutputCallback<T> {
	void invoke(T value, int status);
}
