/*
 * Failure type passing message, codes, reason and cause straight to PrivilegeConstant.
 */
package app.dispatch2;

public final class RequestFailure extends PrivilegeConstant {
    public RequestFailure(String message, Integer code, String reason, Integer reasonCode, Throwable cause) {
        super(message, code, reason, reasonCode, cause);
    }
}
