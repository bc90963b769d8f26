package compat;

import android.content.Context;

/**
 * Stands in for AndroidX Core's ContextCompat.getColor, on the platform Context.
 */
public final class ColorResolver {
    private ColorResolver() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
