package functions;

import kotlin.jvm.functions.Function6;

/**
 * The amount callback of a request: a six-argument function whose body is handleAmount.
 */
public interface ActionHandler extends Function6 {

    Integer handleAmount(Object callback, Object request, Object bundle, Object amount, Object extra, Boolean isLoyalty);

    @Override
    default Object invoke(Object callback, Object request, Object bundle, Object amount, Object extra, Object isLoyalty) {
        return handleAmount(callback, request, bundle, amount, extra, (Boolean) isLoyalty);
    }
}
