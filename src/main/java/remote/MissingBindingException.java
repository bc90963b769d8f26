package remote;

/**
 * The service binding that a request needs is gone.
 */
public final class MissingBindingException extends ServiceException {

    public MissingBindingException(String message, boolean remote) {
        super(message, null, remote);
    }
}
