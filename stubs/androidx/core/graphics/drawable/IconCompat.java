// Stand-in for AndroidX Core's IconCompat (not served by the registries here): the fields that
// HttpServerService fills in, turned into a platform android.graphics.drawable.Icon by toIcon().
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Parcelable;

public class IconCompat {

    /** The default tint mode. */
    public static final PorterDuff.Mode k = PorterDuff.Mode.SRC_IN;

    /** Type: -1 unknown, 1 bitmap (as Icon's TYPE_BITMAP). */
    public int a;
    /** The icon's object: the Bitmap for type 1. */
    public Object b;
    /** Raw data. */
    public byte[] c_2;
    /** Parcelable form. */
    public Parcelable d;
    /** Offset / resource id. */
    public int e;
    /** Length. */
    public int f;
    /** Tint list. */
    public ColorStateList g;
    /** Tint mode. */
    public PorterDuff.Mode h;
    /** Tint mode name. */
    public String i;

    public IconCompat(int type) {
        this.a = type;
    }

    /** The platform Icon for this icon, or null when its type has none here. */
    public Icon toIcon() {
        Icon icon;
        switch (a) {
            case 1:
                icon = Icon.createWithBitmap((Bitmap) b);
                break;
            case 3:
                icon = Icon.createWithData(c_2, e, f);
                break;
            default:
                return null;
        }
        if (g != null) {
            icon.setTintList(g);
        }
        if (h != null && h != k) {
            icon.setTintMode(h);
        }
        return icon;
    }
}
