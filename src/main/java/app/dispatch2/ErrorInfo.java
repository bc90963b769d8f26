package app.dispatch2;

import java.util.Objects;

/**
 * The detail of a remote failure as the Renbeza app describes it: its error code, its message and
 * the locale of the message. The text of a failure detail is its message.
 */
public final class ErrorInfo {
    public final String code;
    public final String message;
    public final String locale;

    public ErrorInfo(String code, String message, String locale) {
        this.code = code;
        this.message = message;
        this.locale = locale;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ErrorInfo)) {
            return false;
        }
        ErrorInfo that = (ErrorInfo) other;
        return Objects.equals(code, that.code) && Objects.equals(message, that.message)
                && Objects.equals(locale, that.locale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message, locale);
    }

    @Override
    public String toString() {
        return message != null ? message : code;
    }
}
