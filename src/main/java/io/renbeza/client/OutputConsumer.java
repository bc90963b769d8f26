/*
 * Consumer that takes a typed value and an integer status, separate from OutputCallback.
 */
package io.renbeza.client;

public interface OutputConsumer<T> {
	void accept(T value, int status);
}
