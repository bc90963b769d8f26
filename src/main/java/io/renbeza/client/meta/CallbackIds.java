/*
 * Defines the fixed integer codes that identify callbacks and exposes them as one read-only set.
 * The set can be reached through the static helpers or by iterating the shared INSTANCE. It is
 * built on first use and reused after that, and both contains and iteration read from it.
 */
package io.renbeza.client.meta;

import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;

import kotlin.jvm.internal.markers.KMappedMarker;

import io.renbeza.client.domain.DomainUtil;

import java.util.Iterator;
import java.util.Set;

/**
 * The set of all callback identifiers.
 */
public final class CallbackIds
  implements Iterable<Integer>, KMappedMarker {

  /**
   * The singleton instance.
   */
  public static final CallbackIds INSTANCE = new CallbackIds();

  public static final int CALLBACK_ON_TARGETS = 5;

  public static final int CALLBACK_REQUEST_FOR = 10;

  public static final int CALLBACK_ON_CONNECT = 20;

  public static final int CALLBACK_ON_CAPABILITIES = 25;

  public static final int CALLBACK_ON_DISPOSE = 30;

  public static final int CALLBACK_ON_SUCCESS = 100;

  public static final int CALLBACK_ON_FAILURE = 110;

  public static final int CALLBACK_ON_AMOUNT = 200;

  public static final int CALLBACK_ON_CREDENTIALS = 210;

  public static final int CALLBACK_ON_STORE = 220;

  public static final int CALLBACK_ON_REQUEST = 300;

  public static final int CALLBACK_ON_REQUEST_OPTIONS = 310;

  public static final int CALLBACK_ON_ABORT = 320;

  public static final int CALLBACK_ON_PROCESSING = 330;

  public static final int CALLBACK_ON_COMPLETE = 340;

  public static final int CALLBACK_ON_FINAL = 350;

  public static final int CALLBACK_ON_RESULT = 345;

  /**
   * Lists all seventeen constants above, each once. PUBLICATION mode lets several threads run the
   * builder at once on first access, but only one result is kept and returned to every caller. A
   * constant added above but not listed here makes contains return false for it.
   */
  public static final Lazy<Set<Integer>> ids = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () ->
    DomainUtil.unmodifiableSetOf(new Integer[]{
      CALLBACK_ON_TARGETS,
      CALLBACK_REQUEST_FOR,
      CALLBACK_ON_CONNECT,
      CALLBACK_ON_CAPABILITIES,
      CALLBACK_ON_DISPOSE,
      CALLBACK_ON_SUCCESS,
      CALLBACK_ON_FAILURE,
      CALLBACK_ON_AMOUNT,
      CALLBACK_ON_CREDENTIALS,
      CALLBACK_ON_STORE,
      CALLBACK_ON_REQUEST,
      CALLBACK_ON_REQUEST_OPTIONS,
      CALLBACK_ON_ABORT,
      CALLBACK_ON_PROCESSING,
      CALLBACK_ON_COMPLETE,
      CALLBACK_ON_RESULT,
      CALLBACK_ON_FINAL
    })
  );

  /**
   * Boxes cid to an Integer before the lookup, so contains(345) is true and contains(15) is false.
   */
  public static final boolean contains(int cid) {
    return getIds().contains(cid);
  }

  @Override
  public Iterator<Integer> iterator() {
    return getIds().iterator();
  }

  public static final Set<Integer> getIds() {
    return ids.getValue();
  }

}
