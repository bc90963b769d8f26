package app.dispatch2;

/**
 * How log entries show whether the client's app was in the foreground when they were written.
 */
public final class VisibilityFormat {
    private VisibilityFormat() {
    }

    /** "fg" for a resumed app, "bg" for one in the background and "na" while it is not known. */
    public static String format(Boolean resumed) {
        if (resumed == null) {
            return "na";
        }
        return resumed ? "fg" : "bg";
    }
}
