package io.renbeza.client;

/**
 * Failure codes that any request can end with; the transaction and config codes are in
 * TransactionFailures and ConfigFailures.
 */
public final class Failures {

    public static final Failures INSTANCE = new Failures();

    /** The client does not exist or was disposed. */
    public static final int CLIENT_DISPOSED = 110;
    /** The integrator of the options does not match the client's. */
    public static final int INVALID_INTEGRATOR = 120;
    /** The Renbeza app is too old for what was asked. */
    public static final int UNSUPPORTED_VERSION = 200;
    /** The account lacks a privilege that the action requires. */
    public static final int MISSING_PRIVILEGES = 300;
    /** An argument of the call or of the request options is invalid. */
    public static final int INVALID_ARGUMENT = 320;
    /** The request or the client is not in a state that allows the call. */
    public static final int INVALID_STATE = 330;
    /** The Renbeza app's service could not be reached. */
    public static final int CONNECTION_FAILED = 410;
    /** A module of the Renbeza app failed. */
    public static final int MODULE_FAILURE = 460;
    /** The Renbeza app's service failed. */
    public static final int SERVICE_FAILURE = 470;
    /** The connection to the Renbeza app was lost. */
    public static final int DISCONNECTED = 490;
    /** The request timed out. */
    public static final int TIMEOUT = 600;
    /** The request was aborted by the POS app. */
    public static final int ABORTED = 800;

}
