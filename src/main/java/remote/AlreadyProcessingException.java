package remote;

/**
 * The payment app is already processing another request.
 */
public final class AlreadyProcessingException extends ServiceException {

    public AlreadyProcessingException(String message) {
        super(message, null, true);
    }
}
