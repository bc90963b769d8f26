/*
 * Passes chunked-list results to a caller callback that takes a list and a failure. A chunk is
 * accepted only while its index is below maxChunks. On success the callback gets either the
 * chunked list itself or its backing items, depending on whether the chunk was capped and on the
 * integrator environment. On failure it gets a null list and the failure.
 */
package app.dispatch2;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.ChunkedListAction;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.MauiEnvironment;

import java.util.List;

public abstract class CallbackChunkedAction<T> extends ChunkedListAction<T> {
    public final int maxChunks;
    public final CallerCallback<List<T>> callback;

    public CallbackChunkedAction(CallerCallback<List<T>> callback) {
        // Integer.MAX_VALUE lets every index pass shouldAcceptChunk.
        this(callback, Integer.MAX_VALUE);
    }

    public CallbackChunkedAction(CallerCallback<List<T>> callback, int maxChunks) {
        this.callback=callback;
        this.maxChunks=maxChunks;
    }

    @Override
    public final void deliverResult(final Request request, final ChunkedList<? extends T> result) {
        CallerCallback<List<T>> callback;
        List data=result;
        // Only a capped chunk can deliver the chunked list itself; an uncapped result always
        // delivers its backing items. Either items path casts result to ReadOnlyOutputList, so
        // result must be that type there.
        if(result.getChunk().getCapped()) {
            final IntegratorEnvironment env=request.getManager().getClient().getClientOptions().getIntegrator().getEnvironment();
            kotlin.text.Regex pattern=RenbezaUtils.ALPHANUMERIC_FILTER;

            // Maui and Xamarin integrators get the plain backing list; others get the capped chunked list itself
            if(env instanceof MauiEnvironment || env instanceof IntegratorEnvironment.XamarinEnvironment) {
                data=((ReadOnlyOutputList) result).items;
                callback=this.callback;
            } else {
                callback=this.callback;
            }
        } else {
            callback=this.callback;
            data=((ReadOnlyOutputList) result).items;
        }

        callback.invoke(data, null);
    }

    @Override
    public final boolean shouldAcceptChunk(int index, ChunkedList.Chunk result) {
        // With maxChunks 3, indices 0, 1 and 2 are accepted and 3 is refused.
        return index<maxChunks;
    }

    public void onFailure(final Manager<?> manager, final Request requested, final Failure failure) {
        this.callback.invoke(null, failure);
    }
}
