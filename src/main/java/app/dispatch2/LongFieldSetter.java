/*
 * Holds a RequestOptionsImpl, a Long and a kind, and when invoked with no arguments writes the
 * Long through setResumedDeadline for kind 0 or setSwitchBackTimeout for any other kind, returning
 * Unit.
 */
package app.dispatch2;

public final class LongFieldSetter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
  public final int kind;
  public final RequestOptionsImpl target;
  public final Long value;

  public LongFieldSetter(RequestOptionsImpl requestOptionsImpl, Long l, int kind) {
    super(0);
    this.kind = kind;
    target = requestOptionsImpl;
    value = l;
  }

  @Override
  public final Object invoke() {
    RequestOptionsImpl requestOptionsImpl = target;
    Object obj = value;
    switch (kind) {
      case 0:
        requestOptionsImpl.setResumedDeadline((Long) obj);
        return kotlin.Unit.INSTANCE;
      default:
        requestOptionsImpl.setSwitchBackTimeout((Long) obj);
        return kotlin.Unit.INSTANCE;
    }
  }
}
