/*
 * Fills arrays in place with values from one strong SecureRandom created when the class loads; if
 * none can be obtained, the exception escapes class initialization unchanged. Null arrays are left
 * alone.
 */
package client.internal;

import java.security.SecureRandom;

public abstract class RandomFiller  {

    public static final SecureRandom SECURE_RANDOM;

    static {
        try {
            SECURE_RANDOM = SecureRandom.getInstanceStrong();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static final void fillChars(char[] chars) {
        if (chars == null)  return;
        int i = 0;
        // nextInt(0xFFFF) yields 0 to 0xFFFE, so the char 0xFFFF is never written.
        for (char value : chars) chars[i++] = (char) SECURE_RANDOM.nextInt(0xFFFF);
    }

    public static final void fillInts(int[] numbers) {
        if (numbers == null)  return;
        int i = 0;
        for (int value : numbers) numbers[i++] = SECURE_RANDOM.nextInt();
    }

    // Rethrows the given throwable as is, also when it is a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
