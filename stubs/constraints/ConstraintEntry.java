// Stand-in for ConstraintLayout's ConstraintSet.Constraint under the shrunk name
// constraints.ConstraintEntry (not served by the registries here): one view's constraint entry,
// its sections holding the attributes read from the XML (by attribute name).
package constraints;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ConstraintEntry {

    /** The id of the view that the entry constrains, or -1. */
    public int viewId = -1;
    public final Layout layout = new Layout();
    public final Section propertySet = new Section();
    public final Section transform = new Section();
    public final Section motion = new Section();
    /** Custom attributes by name. */
    public final HashMap<String, Object> customAttributes = new HashMap<>();

    /** One section of an entry: the attributes of its tag, by name. */
    public static class Section {
        public final LinkedHashMap<String, String> values = new LinkedHashMap<>();

        /** Reads every attribute of the tag into values (a later tag overrides earlier ones). */
        public void load(Context context, AttributeSet attrs) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                values.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
            }
        }
    }

    /** The layout section, which also tells guidelines and helpers (barriers) apart. */
    public static class Layout extends Section {
        public boolean isGuideline;
        /** 0 none, 1 barrier. */
        public int helperType;
    }
}
