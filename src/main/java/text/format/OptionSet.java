/*
 * Base for the option containers. It stores options keyed by label in a TreeMap, so subclasses'
 * toString prints the labels in sorted order.
 */
package text.format;

import collections.MapUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class OptionSet {
    public final TreeMap<String, Option> optionsByName;

    public OptionSet(final Option[] array) {
        final TreeMap<String, Option> optionsByName = new TreeMap<String, Option>();
        final int length = array.length;
        // The staging map gets at least 16 slots even for short arrays.
        final int capacity = MapUtil.mapCapacity(length);
        int capacity2;
        if (capacity < 16) {
            capacity2 = 16;
        }
        else {
            capacity2 = capacity;
        }
        final Map<String, Option> byLabel = new LinkedHashMap<String, Option>(capacity2);
        for (int i = 0; i < length; ++i) {
            final Option option = array[i];
            // If two options share a label, the later one replaces the earlier. For example,
            // [bold, default=a, default=b] keeps the keys bold and default, with default mapped to
            // b.
            byLabel.put(option.label, option);
        }
        optionsByName.putAll(byLabel);
        this.optionsByName = optionsByName;
    }
}
