/*
 * Implements the componentN accessors that MetaUtil forwards to, each returning exactly one getter
 * of its argument. getStats drains a stats object's iterator into a list. A null argument fails on
 * the getter call with a NullPointerException.
 */
package io.renbeza.client.meta;

import kotlin.sequences.Sequence;

import java.util.Iterator;
import java.util.List;

import kotlin.sequences.SequencesKt;

final class MetaUtil__CallbackStatsKt {

  /**
   * For a CallbackStat, components one to seven map to name, id, created, recorded, time, thread
   * and warn. getThrowable and getResumed are not exposed.
   */
  public static final String component1(final CallbackStat callbackStat) {
    return callbackStat.getName();
  }

  public static final int component2(final CallbackStat callbackStat) {
    return callbackStat.getId();
  }

  public static final long component3(final CallbackStat callbackStat) {
    return callbackStat.getCreated();
  }

  public static final long component4(final CallbackStat callbackStat) {
    return callbackStat.getRecorded();
  }

  public static final long component5(final CallbackStat callbackStat) {
    return callbackStat.getTime();
  }

  public static final CallbackStat.Thread component6(final CallbackStat callbackStat) {
    return callbackStat.getThread();
  }

  public static final boolean component7(final CallbackStat callbackStat) {
    return callbackStat.getWarn();
  }

  public static final long component1(final CallbackStat.Thread thread) {
    return thread.getId();
  }

  public static final String component2(final CallbackStat.Thread thread) {
    return thread.getName();
  }

  public static final boolean component3(final CallbackStat.Thread thread) {
    return thread.getUnexpected();
  }

  public static final String component1(final CallbackStats callbackStats) {
    return callbackStats.getRequestId();
  }

  public static final String component2(final CallbackStats callbackStats) {
    return callbackStats.getName();
  }

  public static final int component3(final CallbackStats callbackStats) {
    return callbackStats.getCount();
  }

  /**
   * Keeping min before max fixes the destructuring order that callers see through MetaUtil.
   * Swapping them would silently swap the values bound to existing variables.
   */
  public static final long component4(final CallbackStats callbackStats) {
    return callbackStats.getMin();
  }

  public static final long component5(final CallbackStats callbackStats) {
    return callbackStats.getMax();
  }

  public static final double component6(final CallbackStats callbackStats) {
    return callbackStats.getAvg();
  }

  public static final long component7(final CallbackStats callbackStats) {
    return callbackStats.getSum();
  }

  public static final int component8(final CallbackStats callbackStats) {
    return callbackStats.getWarn();
  }

  public static final long component9(final CallbackStats callbackStats) {
    return callbackStats.getLimit();
  }

  /**
   * Each call asks callbackStats for a new iterator and reads it to the end, so the list holds
   * every entry in iteration order. With no entries the result is an empty list.
   */
  public static final List<CallbackStat> getStats(CallbackStats callbackStats) {
    // Wraps the stats iterator in a once-only sequence and collects it into a list.
    Iterator<CallbackStat> iterator = callbackStats.iterator();
    // A sequence made from an iterator allows only a single pass, and a second iteration throws
    // IllegalStateException. Here it is read exactly once, by toList.
    Sequence<CallbackStat> source = SequencesKt.asSequence(iterator);
    return SequencesKt.toList(source);
  }

}
