/*
 * Queryable collection of requests: it lists processed and requested entries, looks up either kind
 * by id, reports a processing flag, and iterates over the processed entries.
 */
package io.renbeza.client;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface Requests extends Iterable<Processed>, KMappedMarker {

	List<Processed> processed();

	Processed processed(String id);

	List<Request> requested();

	Request requested(String id);

	boolean getProcessing();

	@Override
	Iterator<Processed> iterator();

}
