package app.dispatch2;

/**
 * A deferred setter: kind 0 sets processingUpdates and any other kind sets immutableFlag. A null
 * value is stored as given.
 */
public final class BooleanFieldSetter extends g1.h implements f1.a_2 {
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
        requestOptionsImpl.processingUpdates = (Boolean) obj;
        return V0.n_2.a;
      default:
        requestOptionsImpl.immutableFlag = (Boolean) obj;
        return V0.n_2.a;
    }
  }
}
