package io.renbeza.client;

public enum RequestState {

	CREATED,

	PROCESSING,

	NOT_PROCESSED,

	COMPLETED,

	ABORTED,

	FAILED,

	SUCCEEDED;

	public static final RequestState[] allStates() {
		// Same order as the declarations. A new array is returned on every call.
		return new RequestState[]{CREATED, PROCESSING, NOT_PROCESSED, COMPLETED, ABORTED, FAILED, SUCCEEDED};
	}

	/**
	 * The request has finished: it succeeded, failed, was aborted or was not processed.
	 */
	public final boolean getFinal() {
		// COMPLETED is not final. It counts only for getComplete and getProcessing.
		return (this == NOT_PROCESSED) || (this == ABORTED) || (this == SUCCEEDED) || (this == FAILED);
	}

	/**
	 * @see #getComplete()
	 */
	public final boolean getDone() {
		return getComplete();
	}

	/**
	 * The request is final or has <b>completed</b>.
	 */
	public final boolean getComplete() {
		return getFinal() || (this == COMPLETED);
	}

	public final boolean getProcessing() {
		// COMPLETED is both processing and complete. CREATED is neither.
		return (this == PROCESSING) || (this == COMPLETED);
	}

	public final boolean getFailure() {
		return this == FAILED;
	}

}
