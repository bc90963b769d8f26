/*
 * Carries the HandledThread annotation on an empty method that has no behaviour of its own.
 */
package io.renbeza.client.samples;

import io.renbeza.client.meta.HandledThread;

final class SamplesUtil__SampleRunnerKt {
	
	@HandledThread
	public static void Sample$annotations() {
	}
}
