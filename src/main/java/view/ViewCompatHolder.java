package view;

import java.util.WeakHashMap;

/**
 * Stands in for AndroidX Core's ViewCompat static state: the view animators by view.
 */
public final class ViewCompatHolder {
    public static final WeakHashMap viewMap = new WeakHashMap();

    private ViewCompatHolder() {
    }
}
