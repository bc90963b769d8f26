package io.renbeza.client.domain;

import functions.NoArgFunction;
import runtime.LambdaBase;

/** Supplies the default description "maui". */
final class MauiAppName extends LambdaBase implements NoArgFunction<String> {

    public static final MauiAppName INSTANCE = new MauiAppName();

    public MauiAppName() {
        super(0);
    }

    @Override
    public String invoke() {
        return "maui";
    }

}
