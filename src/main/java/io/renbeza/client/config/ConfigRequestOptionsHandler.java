/*
 * Applies a locale to a request and its options through one of five helpers, picked by an action
 * number fixed at construction along with the locale.
 */
package io.renbeza.client.config;

import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import io.renbeza.client.RequestOptions;

import java.util.Locale;

public final class ConfigRequestOptionsHandler implements RequestHandlerOnRequestOptions {

    public final int action;
    public final Locale locale;

    /**
     * Parameter order is locale then action, while the fields are assigned in the reverse order;
     * both values are stored unchanged.
     */
    public ConfigRequestOptionsHandler(Locale locale, int action) {
        this.action = action;
        this.locale = locale;
    }

    // Dispatches to the locale aware request options handler selected by action.
    @Override
    public final void onRequestOptions(Request request, RequestOptions options) {
        switch (this.action) {
            case 0:
                ConfigActionsSuspendKt.applyRequestLocale(this.locale, request, options);
                break;
            case 1:
                ConfigActionsSuspendKt.applyLocaleOptions(this.locale, request, options);
                break;
            case 2:
                ConfigActionsSuspendKt.applyAppLocale(this.locale, request, options);
                break;
            case 3:
                ConfigureAtRenbeza.Caller.applyLocale(this.locale, request, options);
                break;
            // Any action other than 0 to 3, such as 4 or -1, uses the login helper.
            default:
                LoginAtRenbeza.Caller.applyLocale(this.locale, request, options);
                break;
        }
    }

}
