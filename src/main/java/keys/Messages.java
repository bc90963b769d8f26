package keys;

/**
 * Companion of MessageIds.
 */
public final class Messages {
    public static final Messages INSTANCE = new Messages();

    private Messages() {
    }
}
