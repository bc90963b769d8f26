/*
 * Holds a RequestOptionsImpl, a Boolean and a kind, and when invoked with no arguments writes the
 * Boolean through setProcessingUpdates for kind 0 or setSharedFlag for any other kind, returning
 * Unit.
 */
package app.dispatch2;

public final class BooleanFieldSetter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
  public final int kind;
  public final RequestOptionsImpl target;
  public final Boolean value;

  public BooleanFieldSetter(RequestOptionsImpl requestOptionsImpl, Boolean bool, int kind) {
    super(0);
    this.kind = kind;
    target = requestOptionsImpl;
    value = bool;
  }

  @Override
  public final Object invoke() {
    RequestOptionsImpl requestOptionsImpl = target;
    Object obj = value;
    switch (kind) {
      case 0:
        requestOptionsImpl.setProcessingUpdates((Boolean) obj);
        return kotlin.Unit.INSTANCE;
      default:
        requestOptionsImpl.setSharedFlag((Boolean) obj);
        return kotlin.Unit.INSTANCE;
    }
  }
}
