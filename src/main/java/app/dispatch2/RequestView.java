/*
 * Gives a view, optionally filtered by type, over a Cache's requested and processed maps,
 * synchronizing on the object in lockHolder.value for every read. Filtering keeps only entries
 * whose action type is assignable to filterClass, and a null filterClass keeps every entry.
 * Processed entries are returned only once their state is final, rebuilt as RequestRecord objects
 * that carry this view's factory. The list methods copy the map under the lock into an array in
 * reverse insertion order, then filter and build outside it. retype derives a view with a
 * different filter and name that shares the owner, the store and the lock object.
 */
package app.dispatch2;

import io.renbeza.client.Request;
import io.renbeza.client.Requests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import cache.Cache;
import client.internal.IdentifiedValue;
import client.internal.Named;
import client.internal.Disposable;
import app.model.ClientLambda;
import format.Formatter2;

public final class RequestView implements Requests, Named, Disposable {

    public final RenbezaClient owner;
    public final Cache store;
    /**
     * Its value is the monitor for all map access, and its name becomes this view's name.
     */
    public final IdentifiedValue lockHolder;
    /**
     * When non-null, only entries whose action type is this class or a subtype of it are visible.
     */
    public final Class filterClass;
    /**
     * Passed into every RequestRecord this view builds.
     */
    public final kotlin.jvm.functions.Function1 factory;
    public boolean disposed;
    public final String name;

    public RequestView(RenbezaClient client, Cache store, IdentifiedValue lockHolder, Class filterClass, kotlin.jvm.functions.Function1 factory) {
        this.owner = client;
        this.store = store;
        this.lockHolder = lockHolder;
        this.filterClass = filterClass;
        this.factory = factory;
        this.name = lockHolder.name;
    }

    /**
     * Walks the array from last to first and passes each element to biCallback with its 1-based
     * position counted from the end. Bit 1 of the result keeps the element, appended so the list
     * comes out newest first, and bit 2 stops the walk after it. For example, with size 3 and
     * results 1 then 3, index 2 is kept at n=1, index 1 is kept at n=2 and the walk stops, so
     * index 0 is never passed.
     */
    public static LinkedList collectBackwards(ArrayList array, kotlin.jvm.functions.Function2 biCallback) {
        LinkedList list = new LinkedList();

        int i = array.size() - 1;
        if (i >= 0) {
            int n = 1;
            do {
                Object obj = array.get(i);
                int next = n + 1;
                int flags = ((Number) biCallback.invoke(obj, n)).intValue();
                if (flags != 0 && (flags & 1) == 1) {
                    list.addLast(obj);
                }
                if (flags != 0 && ((flags & 2) == 2)) {
                    break;
                }
                if (i == 0) {
                    break;
                }
                i--;
                n = next;
            } while (true);
        }
        return list;
    }

    /**
     * Returns this only when both the class and the name match; a new view wraps the same lock
     * value in a new IdentifiedValue, so both views synchronize on the same object. type and str
     * must be non-null.
     */
    public final RequestView retype(Class type, String str, ClientLambda clientLambda) {
        if (type.equals(this.filterClass) && str.equals(this.name)) {
            return this;
        }
        Object value = this.lockHolder.value;
        return new RequestView(this.owner, this.store, new IdentifiedValue(str, value), type, clientLambda);
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final RequestRecord processed(String requestId) {
        RequestRecord processed = null;
        if (requestId == null) {
            return null;
        }
        synchronized (this.lockHolder.value) {
            PendingRequest record = (PendingRequest) ((LinkedHashMap) this.store.processed).get(requestId);
            if (record != null && record.state.getFinal()) {
                Class cls = this.filterClass;
                boolean included = cls != null ? cls.isAssignableFrom(record.origin.actionType) : true;
                if (included) {
                    kotlin.jvm.functions.Function1 factory = this.factory;
                    processed = new RequestRecord(record.source, record.sequence, record.priority, record.startedAt, record.deadline, record.state, record.origin.actionType, record.onSuccess, record.onError, record.onFinish, factory);
                }
            }
        }
        return processed;
    }

    @Override
    public final List processed() {
        LinkedHashMap linkedHashMap = (LinkedHashMap) this.store.processed;
        int size;
        PendingRequest[] records;
        synchronized (this.lockHolder.value) {
            size = linkedHashMap.size();
            records = new PendingRequest[size];
            // Newest entries first
            int index = size;
            Iterator it = linkedHashMap.values().iterator();
            while (it.hasNext()) {
                Object next = it.next();
                index--;
                records[index] = (PendingRequest) next;
            }
        }
        ArrayList list = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            PendingRequest record = records[i];
            RequestRecord value = null;
            if (record.state.getFinal()) {
                // Apply request entity get filter when provided.
                Class cls = this.filterClass;
                boolean included = cls != null ? cls.isAssignableFrom(record.origin.actionType) : true;
                if (included) {
                    kotlin.jvm.functions.Function1 factory = this.factory;
                    value = new RequestRecord(record.source, record.sequence, record.priority, record.startedAt, record.deadline, record.state, record.origin.actionType, record.onSuccess, record.onError, record.onFinish, factory);
                }
            }
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    @Override
    public final RequestImpl requested(String requestId) {
        RequestImpl x;
        synchronized (this.lockHolder.value) {
            RequestImpl record = (RequestImpl) ((LinkedHashMap) this.store.requested).get(requestId);
            if (record != null) {
                // Apply request entity get filter when provided.
                Class cls = this.filterClass;
                boolean included = cls != null ? cls.isAssignableFrom(record.config.action.getClass()) : true;
                if (included) {
                    x = record;
                    return x;
                }
            }
            x = null;
        }
        return x;
    }

    @Override
    public final List requested() {
        LinkedHashMap map = (LinkedHashMap) this.store.requested;
        int size;
        RequestImpl[] records;
        synchronized (this.lockHolder.value) {
            size = map.size();
            records = new RequestImpl[size];
            // Newest entries first
            int index = size;
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                Object next = it.next();
                index--;
                records[index] = (RequestImpl) next;
            }
        }
        if (this.filterClass == null) {
            return new ArrayList(kotlin.collections.ArraysKt.asList(records));
        }
        ArrayList filtered = new ArrayList();
        for (int i = 0; i < size; i++) {
            RequestImpl requestImpl = records[i];
            Class cls = this.filterClass;
            boolean included = cls != null ? cls.isAssignableFrom(requestImpl.config.action.getClass()) : true;
            if (included) {
                filtered.add(requestImpl);
            }
        }

        return kotlin.collections.CollectionsKt.toList(filtered);
    }

    /**
     * Unlike processed(), this keeps insertion order (oldest first), does not require a final
     * state, and copies the entries while holding the lock.
     */
    public final List filteredValues() {
        List list;
        synchronized (this.lockHolder.value) {
            Collection collection = ((LinkedHashMap) this.store.processed).values();
            if (this.filterClass == null) {
                list = kotlin.collections.CollectionsKt.toList(collection);
            } else {
                ArrayList filtered = new ArrayList();
                for (Object item : collection) {
                    PendingRequest rec = (PendingRequest) item;
                    Class cls = this.filterClass;
                    boolean included = cls != null ? cls.isAssignableFrom(rec.origin.actionType) : true;
                    if (included) {
                        filtered.add(item);
                    }
                }
                list = filtered;
            }
        }
        return list;
    }

    @Override
    public final boolean getDisposed() {
        return this.disposed;
    }

    @Override
    public final boolean getProcessing() {
        List requested = requested();
        int g = 0;
        int size = requested.size();

        Object ref = null;
        if (g < size) {
            do {
                Object request = requested.get(g);
                g++;
                if (((Request) request).getState().getProcessing()) {
                    ref = request;
                    break;
                }
                if (g >= size) {
                    break;
                }
            } while (true);
        }
        return ref != null;
    }

    @Override
    public final Iterator iterator() {
        return ((ArrayList) processed()).iterator();
    }

    @Override
    public final String toString() {
        Object[] parts = new Object[2];
        Class cls = this.filterClass;
        parts[0] = cls != null ? cls.getSimpleName() : null;
        parts[1] = this.store;
        return Formatter2.describe(this, parts, false);
    }
}
