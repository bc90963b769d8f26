package recycler;

import compat.ItemInfo;

import java.util.ArrayDeque;

/**
 * Stands in for AndroidX RecyclerView's ViewInfoStore.InfoRecord: the infos recorded for one item
 * (flags 1 disappeared, 4 pre-layout info, 8 post-layout info), taken from and returned to a pool.
 */
public class HolderRecord {
    public static final Pool pool = new Pool(20);

    public int flags;
    public ItemInfo preInfo;
    public ItemInfo postInfo;

    public static HolderRecord obtain() {
        HolderRecord record = pool.acquire();
        return record == null ? new HolderRecord() : record;
    }

    /** A bounded pool of records. */
    public static final class Pool {
        private final ArrayDeque<HolderRecord> records = new ArrayDeque<>();
        private final int maxSize;

        public Pool(int maxSize) {
            this.maxSize = maxSize;
        }

        public synchronized HolderRecord acquire() {
            return records.poll();
        }

        /** Returns false when the pool is full or already holds record. */
        public synchronized boolean release(HolderRecord record) {
            if (records.contains(record)) {
                throw new IllegalStateException("Already in the pool!");
            }
            if (records.size() >= maxSize) {
                return false;
            }
            records.push(record);
            return true;
        }
    }
}
