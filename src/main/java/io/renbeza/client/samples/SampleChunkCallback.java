package io.renbeza.client.samples;

import io.renbeza.client.Action;
import io.renbeza.client.ChunkCallback;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;

/**
 * Hands each chunk element to a store or transaction sample and returns that sample's boolean
 * unchanged as this callback's result.
 */
public final class SampleChunkCallback implements ChunkCallback {

	// Selects which sample handles the chunk
	public final int kind;
	public final Action action;
	public final Logger logger;
	public final Request request;
	public final int offset;

	public SampleChunkCallback(Action action, Logger logger, Request request, int offset, int kind) {
		this.kind = kind;
		this.action = action;
		this.logger = logger;
		this.request = request;
		this.offset = offset;
	}

	@Override
	public final boolean invoke(Object element, boolean first, ChunkedList.Chunk chunk) {
		// Only kind 0 treats elements as stores; every other kind treats them as transactions.
		// Both action and element must match that case's types or the casts throw. The request and
		// offset are forwarded as stored.
		switch (this.kind) {
			case 0: {
				Store store = (Store) element;
				return onItem(first, chunk);
			}
			default: {
				Transaction transaction = (Transaction) element;
				return onItem(first, chunk);
			}
		}
	}

	/**
	 * The end of a chunk is logged at its last item; the items are taken while the chunk ends below
	 * the limit (offset), whose sign is ignored.
	 */
	private boolean onItem(boolean last, ChunkedList.Chunk chunk) {
		if (last) {
			this.logger.invoke("Done processing chunk: (%s, %d) -> %s", this.request.getId(), this.request.getRequestCode(), this.request);
		}
		return chunk == null || chunk.getEnd() < Math.abs(this.offset);
	}
}
