// Stand-in for ConstraintLayout's ConstraintSet under the shrunk name constraints.ConstraintSetData
// (not served by the registries here): the constraint entries by view id.
package constraints;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

public class ConstraintSetData {

    public final HashMap<Integer, ConstraintEntry> constraints = new HashMap<>();

    /**
     * fillFromAttributeList: the entry of a Constraint (or ConstraintOverride, when override) tag;
     * its view id is the tag's id attribute, and all its attributes go into the layout section.
     */
    public static ConstraintEntry fromAttributes(Context context, AttributeSet attrs, boolean override) {
        ConstraintEntry entry = new ConstraintEntry();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("id".equals(attrs.getAttributeName(i))) {
                entry.viewId = attrs.getAttributeResourceValue(i, -1);
            }
        }
        entry.layout.load(context, attrs);
        if (override) {
            entry.layout.values.put("override", "true");
        }
        return entry;
    }
}
