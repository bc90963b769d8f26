/*
 * A zero-argument Kotlin function object that always returns "kotlin", used by KotlinEnvironment
 * as the description supplier.
 */
package io.renbeza.client.domain;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Supplies the default description "kotlin". */
final class KotlinAppName extends Lambda<String> implements Function0<String> {

    public static final KotlinAppName INSTANCE = new KotlinAppName();

    public KotlinAppName() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public String invoke() {
        return "kotlin";
    }

}
