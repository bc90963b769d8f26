package core;

/**
 * Display options of a formatter: the DateFormat style its times are shown in (3 is SHORT).
 */
public final class ActionCallback {
    public final int style;

    public ActionCallback(int style) {
        this.style = style;
    }

    @Override
    public String toString() {
        return "style=" + style;
    }
}
