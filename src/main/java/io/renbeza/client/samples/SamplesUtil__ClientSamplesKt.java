package io.renbeza.client.samples;

/**
 * The ClientSamples part of the SamplesUtil facade: the constant DEFAULT_CURRENCY lives in
 * SamplesUtil, this part only carries the (empty) annotations holder of its property.
 */
final class SamplesUtil__ClientSamplesKt {

	public static void getDEFAULT_CURRENCY$annotations() {
	}
}
