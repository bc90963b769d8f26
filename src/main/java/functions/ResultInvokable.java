package functions;

import kotlin.jvm.functions.Function7;

/**
 * The store callback of a request: a seven-argument function whose body is handleStore.
 */
public interface ResultInvokable extends Function7 {

    Integer handleStore(Object callback, Object request, Object bundle, Object store, Object lookup, Object extra,
            Boolean isLoyalty);

    @Override
    default Object invoke(Object callback, Object request, Object bundle, Object store, Object lookup, Object extra,
            Object isLoyalty) {
        return handleStore(callback, request, bundle, store, lookup, extra, (Boolean) isLoyalty);
    }
}
