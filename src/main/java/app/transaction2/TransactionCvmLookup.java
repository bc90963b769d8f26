/*
 * Builds once, at class load, a map from each transaction CVM enum constant's name() to the
 * constant, in declaration order. Instances are named NamedEntry values implementing
 * TransactionCvm.
 */
package app.transaction2;

import io.renbeza.client.domain.TransactionCvm;
import io.renbeza.client.domain.TransactionCvms;

import collections.MapUtil;

import java.util.LinkedHashMap;

public final class TransactionCvmLookup extends NamedEntry implements TransactionCvm {
    public static final LinkedHashMap byName;

    static {
        TransactionCvms[] values = TransactionCvms.values();
        int capacity = MapUtil.mapCapacity(values.length);
        // The capacity never drops below 16, the default table size.
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        for (TransactionCvms transactionCvms : values) {
            linkedHashMap.put(transactionCvms.name(), transactionCvms);
        }
        byName = linkedHashMap;
    }

    public TransactionCvmLookup(String name) {
        super(name);
    }
}
