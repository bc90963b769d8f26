/*
 * Immutable bundle of statistics settings: a log level, a request limit and optional wait, exec,
 * response and total duration limits. Each shorter constructor chains to the six-argument one,
 * filling omitted values with defaults. equals, hashCode and toString all read the values through
 * the getters.
 */
package io.renbeza.client.meta;

import runtime.Objects2;

import java.util.Objects;

public class StatsOptions {

  /**
   * Defaults are requestsLimit 3 and null for every other value, so new StatsOptions() prints as
   * StatsOptions[5; 3; null/null/null; $null].
   */
  public StatsOptions() {
    this(null);
  }

  public StatsOptions(Integer logLevel) {
    this(logLevel, 3);
  }

  public StatsOptions(Integer logLevel, int requestsLimit) {
    this(logLevel, requestsLimit, null);
  }

  public StatsOptions(Integer logLevel, int requestsLimit, Long waitLimit) {
    this(logLevel, requestsLimit, waitLimit, null);
  }

  public StatsOptions(Integer logLevel, int requestsLimit, Long waitLimit, Long execLimit) {
    this(logLevel, requestsLimit, waitLimit, execLimit, null);
  }

  public StatsOptions(Integer logLevel, int requestsLimit, Long waitLimit, Long execLimit, Long respLimit) {
    this(logLevel, requestsLimit, waitLimit, execLimit, respLimit, null);
  }

  public StatsOptions(Integer logLevel, int requestsLimit, Long waitLimit, Long execLimit, Long respLimit, Long durationTotalLimit) {
    this.logLevel = logLevel;
    this.requestsLimit = requestsLimit;
    this.waitLimit = waitLimit;
    this.execLimit = execLimit;
    this.respLimit = respLimit;
    this.durationTotalLimit = durationTotalLimit;
  }

  public Integer getLogLevel() {
    return logLevel;
  }

  public int getRequestsLimit() {
    return requestsLimit;
  }

  public Long getWaitLimit() {
    return waitLimit;
  }

  public Long getExecLimit() {
    return execLimit;
  }

  public Long getRespLimit() {
    return respLimit;
  }

  public Long getDurationTotalLimit() {
    return durationTotalLimit;
  }

  public final Integer logLevel;

  public final int requestsLimit;

  public final Long waitLimit;

  public final Long execLimit;

  public final Long respLimit;

  public final Long durationTotalLimit;

  @Override
  public String toString() {
    Integer logLevel = getLogLevel();
    // A null log level prints as 5. Options with null and with 5 therefore print alike, yet they
    // are not equal, because equals compares the stored values.
    int level = logLevel != null ? logLevel : 5;
    return "StatsOptions[" + level + "; " + getRequestsLimit() + "; " + getWaitLimit() + "/" + getExecLimit() + "/" + getRespLimit() + "; $" + getDurationTotalLimit() + "]";
  }

  @Override
  public final boolean equals(Object other) {
    // Uses instanceof, so an instance of a subclass can equal a plain StatsOptions. Identical
    // references return true before any value is compared.
    if (other instanceof StatsOptions) {
      return this == other || Objects2.equal(getLogLevel(), ((StatsOptions)other).getLogLevel()) && getRequestsLimit() == ((StatsOptions)other).getRequestsLimit() && Objects2.equal(getWaitLimit(), ((StatsOptions)other).getWaitLimit()) && Objects2.equal(getExecLimit(), ((StatsOptions)other).getExecLimit()) && Objects2.equal(getRespLimit(), ((StatsOptions)other).getRespLimit()) && Objects2.equal(getDurationTotalLimit(), ((StatsOptions)other).getDurationTotalLimit());
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // Hashes the same six values, in the same order, that equals compares, with requestsLimit
    // boxed.
    return Objects.hash(getLogLevel(), getRequestsLimit(), getWaitLimit(), getExecLimit(), getRespLimit(), getDurationTotalLimit());
  }

}
