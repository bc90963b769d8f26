package io.renbeza.client.domain;

import functions.NoArgFunction;
import runtime.LambdaBase;

/** Supplies the default description "kotlin". */
final class KotlinAppName extends LambdaBase implements NoArgFunction<String> {

    /**
     * Shared instance passed as the supplier of the default description.
     */
    public static final KotlinAppName INSTANCE = new KotlinAppName();

    public KotlinAppName() {
        super(0);
    }

    @Override
    public String invoke() {
        return "kotlin";
    }

}
