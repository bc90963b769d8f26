package app.dispatch2;

public abstract class Versions {
	/**
	 * V1_4_0_B and V1_4_0 hold the same numbers, 1.4.0.
	 */
	public static final Version V1_4_0_B = new Version(1, 4, 0);
	public static final Version V1_3_2 = new Version(1, 3, 2);
	public static final Version V1_4_0 = new Version(1, 4, 0);
	public static final Version V1_5_1 = new Version(1, 5, 1);
	public static final Version V1_7_0 = new Version(1, 7, 0);
	public static final Version V1_8_0 = new Version(1, 8, 0);
	public static final Version V1_9_1 = new Version(1, 9, 1);
	public static final Version V1_9_11 = new Version(1, 9, 11);
}
