/*
 * Builds once, at class load, a map from each privilege enum constant's name() to the constant, in
 * declaration order. Instances are named NamedEntry values implementing Privilege.
 */
package app.transaction2;

import io.renbeza.client.Privilege;
import io.renbeza.client.Privileges;

import collections.MapUtil;

import java.util.LinkedHashMap;

public final class PrivilegeLookup extends NamedEntry implements Privilege {
    public static final LinkedHashMap byName;

    static {
        Privileges[] values = Privileges.values();
        int capacity = MapUtil.mapCapacity(values.length);
        // Small enums still get at least 16 buckets.
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        for (Privileges privileges : values) {
            linkedHashMap.put(privileges.name(), privileges);
        }
        byName = linkedHashMap;
    }

    public PrivilegeLookup(String name) {
        super(name);
    }
}
