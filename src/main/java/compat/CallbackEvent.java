package compat;

import android.view.ContentInfo;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Stands in for AndroidX Core's ViewCompat: view animators by view, and content handed to a view's
 * receivers.
 */
public final class CallbackEvent {
    /** The animator of each view, made on first use. */
    public static final WeakHashMap<View, ViewAnimation> tags = new WeakHashMap<>();

    private CallbackEvent() {
    }

    public static ViewAnimation animate(View view) {
        ViewAnimation animation = tags.get(view);
        if (animation == null) {
            animation = new ViewAnimation(view);
            tags.put(view, animation);
        }
        return animation;
    }

    /** performReceiveContent: returns the part of the content that the view did not take. */
    public static ContentInfo dispatch(View view, ContentInfo content) {
        return view.performReceiveContent(content);
    }
}
