package status;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import sk.meldelor.remoteterminal.HttpServerService;

/**
 * Appends a text in the given colour to the service's status view; run on the UI thread.
 */
public final class StatusUpdate implements Runnable {
    public final HttpServerService service;
    public final String text;
    public final int color;

    public StatusUpdate(HttpServerService service, String text, int color) {
        this.service = service;
        this.text = text;
        this.color = color;
    }

    @Override
    public final void run() {
        TextView view = this.service.statusView;
        // The screen may have let go of the view since this was posted
        if (view == null) {
            return;
        }
        String text = String.valueOf(this.text);
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(this.color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.append(span);
    }
}
