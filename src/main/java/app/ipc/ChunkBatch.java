package app.ipc;

import java.util.AbstractList;
import java.util.List;

/**
 * One chunk of a longer list: its items and the chunk range that they cover. It reads as the list
 * of its items.
 */
public final class ChunkBatch extends AbstractList {
    public final List items;
    public final ChunkRange range;

    public ChunkBatch(List items, ChunkRange range) {
        this.items = items;
        this.range = range;
    }

    public final Object get(int index) {
        return items.get(index);
    }

    public final int size() {
        return items.size();
    }

    public final String toString() {
        return range + "=" + items;
    }
}
