/*
 * Immutable name holder whose getName and toString both return the name given to the constructor.
 */
package client.internal;

public final class SimpleName implements Named {

    public final String name;

    public SimpleName(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String toString() {
        return name;
    }

}
