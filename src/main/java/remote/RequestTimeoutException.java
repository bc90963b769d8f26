package remote;

/**
 * No reply came within the request's timeout.
 */
public final class RequestTimeoutException extends ServiceException {

    public RequestTimeoutException(String message, boolean remote) {
        super(message, null, remote);
    }
}
