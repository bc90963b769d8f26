package logging2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats of the logcat lines. Not thread safe: callers lock the format.
 */
public final class LogDates {
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private LogDates() {
    }
}
