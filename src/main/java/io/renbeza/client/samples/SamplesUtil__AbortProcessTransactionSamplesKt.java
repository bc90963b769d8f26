/*
 * Holds the delay helper: randomDelay wraps the action in a SampleRunnable of kind 0 and posts it
 * to the main looper, and invokeAction is what that runnable calls once the delay ends.
 */
package io.renbeza.client.samples;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;

final class SamplesUtil__AbortProcessTransactionSamplesKt {
	
	public static void getDEFAULT_MAX_WAIT_BEFORE_ABORT$annotations() {
	}

	public static void getPOS_APP_ABORT_CODE$annotations() {
	}

	public static void getPOS_APP_ABORT_REASON$annotations() {
	}

	// Runs the action on the main thread after a delay derived from deltaTime.
	public static final void randomDelay(long deltaTime, Function0 action) {
		// nextLong(deltaTime) picks a delay from 0 to deltaTime - 1 milliseconds, so 2000 gives 0
		// to 1999; a deltaTime of 0 or less throws IllegalArgumentException.
		new Handler(Looper.getMainLooper()).postDelayed(new SampleRunnable(0, action), kotlin.random.Random.Default.nextLong(deltaTime));
	}

	public static final void invokeAction(Function0 action) {
		action.invoke();
	}
}
