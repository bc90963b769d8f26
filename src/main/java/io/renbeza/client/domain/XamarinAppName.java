package io.renbeza.client.domain;

import functions.NoArgFunction;
import runtime.LambdaBase;

/** Supplies the default description "xamarin". */
final class XamarinAppName extends LambdaBase implements NoArgFunction<String> {

    /**
     * Shared instance passed as the supplier of the default description.
     */
    public static final XamarinAppName INSTANCE = new XamarinAppName();

    public XamarinAppName() {
        super(0);
    }

    @Override
    public String invoke() {
        return "xamarin";
    }

}
