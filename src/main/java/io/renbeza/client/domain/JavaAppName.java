package io.renbeza.client.domain;

import functions.NoArgFunction;
import runtime.LambdaBase;

/** Supplies the default description "java". */
final class JavaAppName extends LambdaBase implements NoArgFunction<String> {

    /**
     * Shared instance passed as the supplier of the default description.
     */
    public static final JavaAppName INSTANCE = new JavaAppName();

    public JavaAppName() {
        super(0);
    }

    @Override
    public String invoke() {
        return "java";
    }

}
