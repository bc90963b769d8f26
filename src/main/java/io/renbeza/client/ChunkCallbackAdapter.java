/*
 * Wraps a ChunkCallback as a ChunkCallbackIndexed, forwarding each call's arguments to one of
 * three ChunkedUtil helpers picked by the kind fixed at construction and returning that helper's
 * boolean.
 */
package io.renbeza.client;

public final class ChunkCallbackAdapter implements ChunkCallbackIndexed {
    public final int kind;
    public final ChunkCallback callback;

    public ChunkCallbackAdapter(ChunkCallback chunkCallback, int n) {
        this.kind = n;
        this.callback = chunkCallback;
    }

    @Override
    public final boolean invoke(Object object, boolean bl, ChunkedList.Chunk chunk, int n) {
        int n2 = this.kind;
        if (n2 == 0) {
            return ChunkedUtil.invokeChunkCallbackAt(this.callback, object, bl, chunk, n);
        }
        // Kinds 0 and 1 have their own helpers; any other value, such as 2 or -1, reaches
        // invokeChunkCallback.
        if (n2 == 1) {
            return ChunkedUtil.invokeChunkCallbackAlt(this.callback, object, bl, chunk, n);
        }
        return ChunkedUtil.invokeChunkCallback(this.callback, object, bl, chunk, n);
    }
}
