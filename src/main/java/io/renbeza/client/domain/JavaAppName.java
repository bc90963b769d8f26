/*
 * A zero-argument Kotlin function object that always returns "java", used by JavaEnvironment as
 * the description supplier.
 */
package io.renbeza.client.domain;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Supplies the default description "java". */
final class JavaAppName extends Lambda<String> implements Function0<String> {

    public static final JavaAppName INSTANCE = new JavaAppName();

    public JavaAppName() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public String invoke() {
        return "java";
    }

}
