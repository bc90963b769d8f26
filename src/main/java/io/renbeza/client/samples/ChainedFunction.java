/*
 * Acts as a java.util.function.Function that either forwards its input to a stored Kotlin
 * one-argument function and returns that result, or treats the input as a Throwable and logs it.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Logger;

import java.util.function.Function;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.domain.Transaction;

public final class ChainedFunction implements Function {
	
	// 0 applies a function to the value, any other value logs a throwable.
	public final int kind;
	public final Object value;

	public ChainedFunction(int kind, Object value) {
		this.kind = kind;
		this.value = value;
	}

	@Override
	public final Object apply(Object input) {
		switch (kind) {
			case 0: {
				return ((kotlin.jvm.functions.Function1) value).invoke(input);
			}
			default: {
				// Looks up the root Failure of the input and, when there is one, the Transaction
				// it carries, using the text "no transaction" in the log line when either is
				// missing; this branch always returns null.
				Failure failure = FailureUtil.rootCause(input);
				Object transaction = failure != null ? failure.get(Transaction.class) : null;
				((Logger) value).invoke((Throwable) input, "Could not process payment: %s", transaction != null ? transaction : "no transaction");
				return null;
			}
		}
	}
}
