package remote;

/**
 * A failure in talking to the payment app's service. remote tells whether the other side caused
 * it (the failure is then reported with the REMOTE tier).
 */
public class ServiceException extends RuntimeException {
    public final boolean remote;

    public ServiceException(String message, Throwable cause, boolean remote) {
        super(message, cause);
        this.remote = remote;
    }
}
