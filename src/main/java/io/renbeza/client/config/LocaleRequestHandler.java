/*
 * Applies a locale to a request through one of three Caller helpers, chosen by a route fixed at
 * construction: 0 for launch, 1 for receipt, and anything else for a single transaction.
 */
package io.renbeza.client.config;

import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.transaction.GetReceipt;
import io.renbeza.client.transaction.GetTransaction;

import java.util.Locale;

public final class LocaleRequestHandler implements RequestHandlerOnRequest {

    public final int route;
    public final Locale locale;

    public LocaleRequestHandler(Locale locale, int route) {
        this.route = route;
        this.locale = locale;
    }

    @Override
    public final void onRequest(Request request) {
        switch (this.route) {
            case 0:
                LaunchRenbeza.Caller.applyLocale(this.locale, request);
                break;
            case 1:
                GetReceipt.Caller.applyLocale(this.locale, request);
                break;
            // Every route other than 0 and 1, negatives included, goes to GetTransaction.
            default:
                GetTransaction.Caller.applyLocale(this.locale, request);
                break;
        }
    }

}
