/*
 * Shared Version constants, first by number and then as aliases per feature, so several features
 * can point at the same instance for version checks.
 */
package app.dispatch2;

public abstract class Versions {
	/**
	 * Built from the same numbers as V1_4_0 but as a separate object, so RUNTIME and
	 * PROCESSING_UPDATES carry equal numbers without being the same reference.
	 */
	public static final Version V1_4_0_B = new Version(1, 4, 0);
	public static final Version V1_3_2 = new Version(1, 3, 2);
	public static final Version V1_4_0 = new Version(1, 4, 0);
	public static final Version V1_5_1 = new Version(1, 5, 1);
	public static final Version V1_7_0 = new Version(1, 7, 0);
	public static final Version V1_8_0 = new Version(1, 8, 0);
	public static final Version V1_9_1 = new Version(1, 9, 1);
	public static final Version V1_9_11 = new Version(1, 9, 11);

	// The versions under the names of what they bring (the Renbeza app's API levels named by
	// @Compatibility in the SDK: runtime 1.4.0, login/refund 1.5, store lists 1.7.0, pending 1.8.0).
	public static final Version PAYMENT = V1_3_2;
	public static final Version RUNTIME = V1_4_0;
	public static final Version PROCESSING_UPDATES = V1_4_0_B;
	/**
	 * REFUND and SWITCH_BACK_TIMEOUT are the same instance, as is each group of aliases below that
	 * names one constant.
	 */
	public static final Version REFUND = V1_5_1;
	public static final Version SWITCH_BACK_TIMEOUT = V1_5_1;
	public static final Version STORES = V1_7_0;
	public static final Version PENDING = V1_8_0;
	public static final Version storeCard = V1_8_0;
	public static final Version LOCALE = V1_9_1;
	public static final Version languages = V1_9_1;
	public static final Version appTexts = V1_9_1;
	public static final Version batchTypes = V1_9_1;
	public static final Version SUBSCRIPTION_STATES = V1_9_11;
	public static final Version SHORT_SWITCH_BACK = V1_9_11;
}
