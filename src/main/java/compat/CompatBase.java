package compat;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stands in for AndroidX Core's WindowInsetsControllerCompat.Impl (the system bar appearance) and
 * Material's MaterialAttributes (theme attribute lookup).
 */
public abstract class CompatBase {

    /** The theme's value of attribute, or null when the theme doesn't set it. */
    public static TypedValue resolveAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attribute, value, true) ? value : null;
    }

    /** The theme's value of attribute; fails, naming the component, when the theme doesn't set it. */
    public static TypedValue resolveOrThrow(Context context, int attribute, String componentName) {
        TypedValue value = resolveAttribute(context, attribute);
        if (value == null) {
            throw new IllegalArgumentException(String.format(
                    "%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                    componentName, context.getResources().getResourceName(attribute)));
        }
        return value;
    }

    /** Dark (true) or light (false) status bar icons. */
    public abstract void setLightStatusBars(boolean light);

    /** Dark (true) or light (false) navigation bar icons. */
    public abstract void setLightNavigationBars(boolean light);
}
