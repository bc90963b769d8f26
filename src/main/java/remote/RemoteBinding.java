package remote;

/**
 * A binding to the payment app's service.
 */
public interface RemoteBinding {

    /**
     * Whether the service is connected through this binding.
     */
    boolean isConnected();
}
