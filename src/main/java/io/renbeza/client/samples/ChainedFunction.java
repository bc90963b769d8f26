package io.renbeza.client.samples;

import io.renbeza.client.Logger;

import java.util.function.Function;

/**
 * Any non-zero kind expects value to be a Logger and input a Throwable. Other types throw
 * ClassCastException.
 */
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
				return ProcessTransactionCallSamples.applyToTransaction((kotlin.jvm.functions.Function1) value, input);
			}
			default: {
				return ProcessTransactionCallSamples.logError((Logger) value, (Throwable) input);
			}
		}
	}
}
