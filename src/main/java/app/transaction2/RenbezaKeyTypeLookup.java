/*
 * The map is filled once in the static initializer and shared by all callers. Each instance only
 * wraps a name through NamedEntry and implements the key-type interface.
 */
package app.transaction2;

import io.renbeza.client.RenbezaKeyType;
import io.renbeza.client.RenbezaKeyTypes;

import collections.MapUtil;

import java.util.LinkedHashMap;

/**
 * Lookup of RenbezaKeyTypes constants by exact name() string. Iteration order matches the
 * declaration order from values().
 */
public final class RenbezaKeyTypeLookup extends NamedEntry implements RenbezaKeyType {
    public static final LinkedHashMap byName;

    static {
        RenbezaKeyTypes[] values = RenbezaKeyTypes.values();
        int capacity = MapUtil.mapCapacity(values.length);
        // Small enums still get at least 16 buckets.
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        // Enum constant names are unique, so no entry overwrites another.
        for (RenbezaKeyTypes renbezaKeyTypes : values) {
            linkedHashMap.put(renbezaKeyTypes.name(), renbezaKeyTypes);
        }
        byName = linkedHashMap;
    }

    public RenbezaKeyTypeLookup(String name) {
        super(name);
    }
}
