package remote;

/**
 * Carries a failure raised further down as its cause.
 */
public final class NestedFailureException extends ServiceException {

    public NestedFailureException(String message, Throwable cause, boolean remote) {
        super(message, cause, remote);
    }
}
