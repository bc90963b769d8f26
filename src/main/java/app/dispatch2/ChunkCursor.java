/*
 * A ChunkRange that also acts as a ChunkedList chunk, ordered by chunk index and able to step to
 * the next chunk.
 */
package app.dispatch2;

import app.ipc.ChunkRange;
import io.renbeza.client.ChunkedList;

public final class ChunkCursor extends ChunkRange implements ChunkedList.Chunk {
    public ChunkCursor(ChunkRange chunkRange) {
        super(chunkRange.chunk, chunkRange.start, chunkRange.explicitEnd, chunkRange.capped, chunkRange.last, chunkRange.rank, chunkRange.forward);
    }

    /**
     * A last cursor returns itself. Otherwise the new range starts at this end with index plus
     * one, no explicit end, and not last. For example, size 0 keeps rank 20, while size 50 gives
     * rank 50.
     */
    public final ChunkCursor withChunk(int size) {
        ChunkRange chunkRange;
        if (this.last) {
            chunkRange = this;
        } else {
            chunkRange = new ChunkRange(this.chunk + 1, this.end, null, this.capped, false, size == 0 ? this.rank : size, this.forward);
        }
        return chunkRange == this ? this : new ChunkCursor(chunkRange);
    }

    @Override
    public final int compareTo(ChunkedList.Chunk other) {
        int otherChunk = ((ChunkedList.Chunk) other).getChunk();
        int chunk = this.chunk;
        if (chunk < otherChunk) {
            return -1;
        }
        if (chunk == otherChunk) {
            return 0;
        }
        return 1;
    }
}
