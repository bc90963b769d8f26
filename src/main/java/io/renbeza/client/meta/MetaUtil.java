/*
 * Public entry point for static componentN helpers that split CallbackStat, CallbackStat.Thread
 * and CallbackStats into their values, plus getStats, which copies a stats object into a list.
 * Every method forwards to MetaUtil__CallbackStatsKt. Overloads share a name but differ by
 * parameter type, so the static type of the argument decides which value comes back.
 */
package io.renbeza.client.meta;

import java.util.List;

public final class MetaUtil {

  /**
   * These three names use the same words as the wait, exec and resp limits in StatsOptions.
   */
  public static final String CALLBACK_STATS_WAIT = "wait";

  public static final String CALLBACK_STATS_EXEC = "exec";

  public static final String CALLBACK_STATS_RESP = "resp";

  /**
   * Component numbering depends on the argument type. For a Thread, component1 is the id, while
   * for a CallbackStat component1 is the name and component2 the id.
   */
  public static final long component1(CallbackStat.Thread thread) {
    return MetaUtil__CallbackStatsKt.component1(thread);
  }

  public static final int component2(CallbackStat callbackStat) {
    return MetaUtil__CallbackStatsKt.component2(callbackStat);
  }

  public static final int component3(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component3(callbackStats);
  }

  public static final long component4(CallbackStat callbackStat) {
    return MetaUtil__CallbackStatsKt.component4(callbackStat);
  }

  public static final long component5(CallbackStat callbackStat) {
    return MetaUtil__CallbackStatsKt.component5(callbackStat);
  }

  public static final double component6(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component6(callbackStats);
  }

  public static final long component7(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component7(callbackStats);
  }

  public static final String component1(CallbackStat callbackStat) {
    return MetaUtil__CallbackStatsKt.component1(callbackStat);
  }

  public static final String component2(CallbackStat.Thread thread) {
    return MetaUtil__CallbackStatsKt.component2(thread);
  }

  public static final long component3(CallbackStat callbackStat) {
    return MetaUtil__CallbackStatsKt.component3(callbackStat);
  }

  /**
   * For CallbackStats the order is requestId, name, count, min, max, avg, sum, warn, limit. So
   * component4 yields getMin and component7 yields getSum, unlike the order in which the getters
   * are declared.
   */
  public static final long component4(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component4(callbackStats);
  }

  public static final long component5(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component5(callbackStats);
  }

  public static final CallbackStat.Thread component6(CallbackStat callbackStat) {
    return MetaUtil__CallbackStatsKt.component6(callbackStat);
  }

  public static final boolean component7(CallbackStat callbackStat) {
    return MetaUtil__CallbackStatsKt.component7(callbackStat);
  }

  public static final String component1(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component1(callbackStats);
  }

  public static final String component2(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component2(callbackStats);
  }

  /**
   * The third Thread component is getUnexpected, and no component returns getMain.
   */
  public static final boolean component3(CallbackStat.Thread thread) {
    return MetaUtil__CallbackStatsKt.component3(thread);
  }

  public static final int component8(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component8(callbackStats);
  }

  public static final long component9(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.component9(callbackStats);
  }

  public static final List<CallbackStat> getStats(CallbackStats callbackStats) {
    return MetaUtil__CallbackStatsKt.getStats(callbackStats);
  }

}
