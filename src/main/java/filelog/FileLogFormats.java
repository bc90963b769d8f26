package filelog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats of the JSON file log. The date formats are used by the file log's writer alone.
 */
public final class FileLogFormats {
    /** The date part of a log file's name; names sort by time. */
    public static final DateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    /** Times in UTC, ISO 8601 with milliseconds. */
    public static final DateFormat timestampFormat;
    /** The JSON escape of each ASCII character, or null where it stands as it is. */
    public static final String[] escapes = new String[128];

    static {
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < 32; i++) {
            escapes[i] = String.format(Locale.US, "\\u%04x", i);
        }
        escapes['"'] = "\\\"";
        escapes['\\'] = "\\\\";
        escapes['\t'] = "\\t";
        escapes['\b'] = "\\b";
        escapes['\n'] = "\\n";
        escapes['\r'] = "\\r";
        escapes['\f'] = "\\f";
    }

    private FileLogFormats() {
    }
}
