// Stand-in for ConstraintLayout's ConstraintAttribute.parse under the shrunk name
// constraints.CustomAttributes (not served by the registries here): reads a CustomAttribute or
// CustomMethod tag into the entry's custom attributes.
package constraints;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public final class CustomAttributes {

    private CustomAttributes() {
    }

    /**
     * The name is the tag's attributeName (or methodName for a method), the value its custom*
     * attribute (customColorValue, customIntegerValue, customFloatValue, customStringValue,
     * customDimension, customPixelDimension, customBoolean ...), kept as its text.
     */
    public static void parse(Context context, XmlPullParser parser, HashMap<String, Object> custom) {
        String name = null;
        Object value = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attribute = parser.getAttributeName(i);
            String text = parser.getAttributeValue(i);
            if ("attributeName".equals(attribute) || "methodName".equals(attribute)) {
                name = text;
                if ("methodName".equals(attribute) && value == null) {
                    value = Boolean.TRUE;
                }
            } else if (attribute != null && attribute.startsWith("custom")) {
                value = text;
            }
        }
        if (name != null) {
            custom.put(name, value);
        }
    }
}
