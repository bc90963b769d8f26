/*
 * A zero-argument Kotlin function object that always returns "maui", used by MauiEnvironment as
 * the description supplier.
 */
package io.renbeza.client.domain;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Supplies the default description "maui". */
final class MauiAppName extends Lambda<String> implements Function0<String> {

    public static final MauiAppName INSTANCE = new MauiAppName();

    public MauiAppName() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public String invoke() {
        return "maui";
    }

}
