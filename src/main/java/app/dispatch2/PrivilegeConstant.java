package app.dispatch2;

/**
 * An error of the integrating app's own code, raised in the callback where it was found: the
 * platform the app is written for, the callback id, the message and its detailed code.
 */
public class PrivilegeConstant extends RuntimeException {
    public final String platform;
    public final Integer callbackId;
    public final Integer code;

    public PrivilegeConstant(String platform, Integer callbackId, String message, Integer code, Throwable cause) {
        super(message, cause);
        this.platform = platform;
        this.callbackId = callbackId;
        this.code = code;
    }

    @Override
    public String toString() {
        String id = callbackId != null ? CallbackIdFormatter.formatCallbackId(callbackId) : null;
        return getClass().getSimpleName() + "[" + platform + (id != null ? ", " + id : "")
                + (code != null ? ", " + code : "") + "]: " + getMessage();
    }
}
