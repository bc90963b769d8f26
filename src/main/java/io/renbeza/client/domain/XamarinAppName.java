/*
 * A zero-argument Kotlin function object that always returns "xamarin", used by XamarinEnvironment
 * as the description supplier.
 */
package io.renbeza.client.domain;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Supplies the default description "xamarin". */
final class XamarinAppName extends Lambda<String> implements Function0<String> {

    public static final XamarinAppName INSTANCE = new XamarinAppName();

    public XamarinAppName() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public String invoke() {
        return "xamarin";
    }

}
