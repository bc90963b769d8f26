/*
 * Pairs an optional result with an optional Failure as an immutable value whose equality and hash
 * come from both fields. getOutcome reduces the pair to a single object. getResultNonNull throws
 * the shared noResultException when there is no result, and getOutcome recognises that same
 * exception inside a failure and maps it back to null.
 */
package io.renbeza.client;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class Outcome<T> {

	public static final NullResult NullResult = new NullResult();

	/**
	 * This is one shared instance so that getOutcome can recognise it by equality; its stack trace
	 * is captured once, when the class loads.
	 */
	public static final NullPointerException noResultException = new NullPointerException("no result");

	public final T result;
	public final Failure failure;

	public Outcome(T result, Failure failure) {
		super();
		this.result = result;
		this.failure = failure;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(result, failure);
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof Outcome<?>)) return false;
		if (obj == this) return true;
		final Outcome<?> other = (Outcome<?>) obj;
		return Intrinsics.areEqual(result, other.result)
				&& Intrinsics.areEqual(failure, other.failure);
	}

	final public Object getOutcome() {
		// The order matters: a failure whose error is the shared exception yields null, any other
		// failure takes precedence over the result, and the result is returned only when there is
		// no failure.
		if (Intrinsics.areEqual(failure != null ? failure.getError() : null, noResultException)) return null;
		if (failure != null) return failure;
		return result;
	}

	final public T getResult() {
		return result;
	}

	final public T getResultNonNull() {
		if (result == null) {
			throw noResultException;
		} else {
			return result;
		}
	}

	final public Failure getFailure() {
		return failure;
	}

	@Override
	public String toString() {
		return "(" + result + "," + failure + ")";
	}

	/**
	 * Exposes only the shared no-result exception, through getNullResult.
	 */
	public static final class NullResult {

		public NullResult() {
			super();
		}

		public final NullPointerException getNullResult() {
			return noResultException;
		}
	}

}
