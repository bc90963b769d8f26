/*
 * Describes one recorded callback event, with its id, name, timings, thread and throwable, as an
 * output that always reports itself immutable.
 */
package io.renbeza.client.meta;

import io.renbeza.client.Output;
import io.renbeza.client.OutputType;

public interface CallbackStat extends Output, Comparable<CallbackStat> {

  int getId();

  String getName();

  long getCreated();

  long getRecorded();

  long getTime();

  Thread getThread();

  Throwable getThrowable();

  Boolean getResumed();

  boolean getWarn();

  @Override
  default boolean immutable() {
    return true;
  }

  @Override
  <T> T toOutput(OutputType<T> type, Integer context, Integer flags, String encoding);

  /**
   * Inside this interface the name Thread means this nested type, so getThread returns it rather
   * than java.lang.Thread.
   */
  interface Thread {

    long getId();

    String getName();

    boolean getMain();

    boolean getUnexpected();

  }

}
