package app.dispatch;

import factory.ClientFactory;

/**
 * Holds the factory that a logging StateHolder reports through; it prints as that factory.
 */
public final class ErrorHolder {
    public final ClientFactory factory;

    public ErrorHolder(ClientFactory factory) {
        this.factory = factory;
    }

    @Override
    public String toString() {
        return String.valueOf(this.factory);
    }
}
