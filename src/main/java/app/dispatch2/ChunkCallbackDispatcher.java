/*
 * Routes each chunk callback to one of three static handlers, picked by the index fixed at
 * construction, and casts the stored target and argument to the types that handler expects. Index
 * 0 goes to ChunkedRequestCallback.addItem, index 2 goes to ChunkedListAction.addChunkItem, and
 * every other index goes to ChunkedUtil.invokeChunkCallbackAt.
 */
package app.dispatch2;

import io.renbeza.client.ChunkCallback;
import io.renbeza.client.ChunkCallbackIndexed;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.ChunkedListAction;
import io.renbeza.client.ChunkedUtil;
import kotlin.jvm.internal.Ref.BooleanRef;

/**
 * index chooses the target method and the argument type: 0 and 2 take a BooleanRef argument, and any
 * other index takes a Chunk.
 */
public final class ChunkCallbackDispatcher implements ChunkCallbackIndexed {
    public final Object argument;
    public final int index;
    public final Object target;

    public ChunkCallbackDispatcher(Object tgt, Object arg, int idx) {
        index = idx;
        target = tgt;
        argument = arg;
    }

    @Override
    public boolean invoke(Object obj, boolean chunkFlag, ChunkedList.Chunk chunk, int pageIndex) {
        switch (index) {
        case 0:
            return ChunkedRequestCallback.addItem((ChunkedRequestCallback) target, (BooleanRef) argument, obj, chunkFlag, chunk, pageIndex);
        case 2:
            return ChunkedListAction.addChunkItem((ChunkedListAction) target, (BooleanRef) argument, obj, chunkFlag, chunk, pageIndex);
        // On this path the stored argument is not passed on, and target must be a ChunkCallback or
        // the cast throws ClassCastException.
        default:
            return ChunkedUtil.invokeChunkCallbackAt((ChunkCallback) target, obj, chunkFlag, chunk, pageIndex);
        }
    }
}
