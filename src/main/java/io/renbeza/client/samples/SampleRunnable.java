/*
 * Lets a stored value run as a Runnable: kind 0 calls a Kotlin no-argument action through
 * invokeAction, which is how randomDelay posts it, and any other kind hands a Request to
 * ClientSamples.runRequest.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Request;

import kotlin.jvm.functions.Function0;

public final class SampleRunnable implements Runnable {
	
	// 0 invokes a delayed action, any other value runs a request.
	public final int kind;
	public final Object value;

	public SampleRunnable(int kind, Object value) {
		this.kind = kind;
		this.value = value;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				SamplesUtil__AbortProcessTransactionSamplesKt.invokeAction((Function0) value);
				return;
			}
			default: {
				ClientSamples.runRequest((Request) value);
			}
		}
	}
}
