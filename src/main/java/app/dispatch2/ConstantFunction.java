/*
 * A two-argument function that casts its first argument to RequestImpl and always returns the
 * boolean it was built with.
 */
package app.dispatch2;

public final class ConstantFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final boolean $return;

    public ConstantFunction(boolean value) {
        super(2);
        this.$return = value;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        RequestImpl request = (RequestImpl) first;
        return this.$return;
    }
}
