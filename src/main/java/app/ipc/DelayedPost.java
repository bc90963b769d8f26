/*
 * Sends one request through a MessengerClient. On success it schedules a timeout task on the
 * client's handler and records the pending reply under the reply messenger's binder and the
 * request's offset. On a send failure the callback is invoked at once with the error, and null is
 * returned. handleError walks this same map to fail pending callbacks on shutdown.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Messenger;

import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.holder.StateHolder;
import app.transaction2.ReplyHandler;
import client.internal.DeferredTask;
import client.internal.NullEntry;
import app.context.ActionContextImpl;

public final class DelayedPost extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
	public final MessengerClient owner;
	public final ActionContextImpl request;
	public final Messenger replyTo;
	public final long timeout;
	public final ReplyHandler callback;

	public DelayedPost(MessengerClient owner, ActionContextImpl request, Messenger replyTo, long timeout, ReplyHandler callback) {
        super(0);
		this.owner = owner;
		this.request = request;
		this.replyTo = replyTo;
		this.timeout = timeout;
		this.callback = callback;
	}

	public final Object invoke() {
		ConfigOptions config = request.config;
		String tagName = config != null && config.name != null ? config.name : "__d317f45ff4626baa1f6923436cb6c812__";
		String info = "__d2b6d27e6d4a6a3f976553aa3cbe6a03__ " + tagName + " < " + this.timeout;
		// sendRequest fills at most one side of the pair: the offset on success, or a
		// RequestException on failure.
		kotlin.Pair local = this.owner.sendRequest(this.request, this.replyTo, info);
		DirectedOffset result = (DirectedOffset) local.getFirst();
		RequestException error = (RequestException) local.getSecond();

		if (result != null) {
			StateHolder binder = this.owner.binderRegistry;
			DirectedOffset currentOffset = request.offset;
			String requestTag = request.tag;
			MessengerClient registryOwner = (MessengerClient) binder.primary;
			String taskName = "?" + request.key + ":" + currentOffset;
			ClientTask clientTask = new ClientTask(binder,
					this.replyTo,
					currentOffset,
					this.callback,
					this.request,
					this.timeout);
			LoggingHandler msgHandler = (LoggingHandler) registryOwner.handler.getValue();
			DeferredTask task = new DeferredTask(msgHandler, registryOwner.logger, clientTask, taskName);
			// If the handler refuses the post, as Android handlers do once their looper is
			// quitting, no timeout task exists and the entry is stored without one.
			if (!msgHandler.postDelayed(task, this.timeout))
				task = null;

			WeakHashMap map = (WeakHashMap) binder.secondary;
			// With no reply messenger, nothing is recorded, and the offset is still returned.
			if (this.replyTo != null) {
				IBinder key = this.replyTo.getBinder();
				ConcurrentHashMap subMap = (ConcurrentHashMap) map.get(key);
				if (subMap == null) {
					subMap = new ConcurrentHashMap<>();
					map.put(key, subMap);
				}
				// Without a task, the entry is merged rather than put, so an existing entry for
				// this offset is combined through ReplyMerger instead of overwritten.
				if (task == null) {
					kotlin.Triple entry = new kotlin.Triple(callback, null, requestTag);
					subMap.merge(currentOffset, new NullEntry(System.currentTimeMillis(), entry),
							(new ReplyMerger(this.callback, requestTag, 0))::invoke);
					return result;
				}
				kotlin.Triple entry = new kotlin.Triple(callback, task, requestTag);
				subMap.put(currentOffset, new NullEntry(System.currentTimeMillis(), entry));
			}
            return result;
		}
		callback.invoke(owner, null, error);
		return null;
	}
}
