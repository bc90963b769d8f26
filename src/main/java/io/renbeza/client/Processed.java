/*
 * Read-only view of a handled request: its state, ids, action type, three CallbackStats groups and
 * durations, plus Output conversion and an immutable flag redeclared from Output.
 */
package io.renbeza.client;

import io.renbeza.client.meta.CallbackStats;

public interface Processed extends Output {

	long getCompleted();

	boolean getCancellable();

	RequestState getState();

	String getRequestId();

	Long getRequestCode();

	@Override
	<T> T toOutput(OutputType<T> type, Integer flags, Integer options, String serializer);

	Class<? extends Action<?>> getAction();

	CallbackStats getRespStats();

	CallbackStats getWaitStats();

	CallbackStats getExecStats();

	Long getDuration();

	Long getDurationTotal();

	@Override
	boolean immutable();

}
