package cache;

import java.util.LinkedHashMap;

/**
 * The request store of a dispatcher: the requests made (RequestImpl by id), the records of
 * processed requests (PendingRequest by id), and how many records are kept. Callers lock on the
 * dispatcher's lock holder while they read or change the maps.
 */
public final class Cache {
    public final LinkedHashMap requested = new LinkedHashMap();
    public final LinkedHashMap processed = new LinkedHashMap();
    public final int limit;

    public Cache(int limit) {
        this.limit = limit;
    }
}
