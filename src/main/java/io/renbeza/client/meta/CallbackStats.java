/*
 * Groups the CallbackStat entries of one request and adds aggregate figures over them, such as
 * count, sum, min, max and average, plus a lookup of entries by callback id.
 */
package io.renbeza.client.meta;

import kotlin.jvm.internal.markers.KMappedMarker;

import io.renbeza.client.Output;
import io.renbeza.client.OutputType;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface CallbackStats extends Iterable<CallbackStat>, Output, KMappedMarker {

  String getRequestId();

  String getName();

  int getCount();

  double getAvg();

  long getSum();

  long getMax();

  long getMin();

  Set<Long> getThreads();

  /**
   * Returns an int here, unlike the boolean getWarn of a single CallbackStat.
   */
  int getWarn();

  long getLimit();

  @Override
  Iterator<CallbackStat> iterator();

  List<CallbackStat> get(int cid);

  @Override
  boolean immutable();

  @Override
  <T> T toOutput(OutputType<T> type, Integer context, Integer flags, String encoding);

  @Override
  String toString();

}
