package app.logging;

import app.dispatch.TaggedLambda;

import client.internal.Disposable;

import logging.LogSource;

import format.Formatter2;

import java.util.Map;

/**
 * A log source with a public disposed flag. The log provider checks that flag before reusing its
 * cached logger.
 */
public final class DisposableLogger implements LogSource, Disposable {
    public final RenbezaLog owner;

    /**
     * Indicates that the logger is disposed.
     *
     * @see Disposable#getDisposed()
     */
    public boolean disposed;

    public final kotlin.Lazy log;

    // The id of this log session (one per logger scope); requests carry it so that the client's and the
    // Renbeza app's logs can be matched.
    public final String sessionId = java.util.UUID.randomUUID().toString();

    public DisposableLogger(RenbezaLog owner, Map<String, ?> extra) {
        this.owner = owner;
        // extra may be null. The log provider passes null.
        this.log = kotlin.LazyKt.lazy(new TaggedLambda(owner, extra, 1));
    }

    public final String id() {
        return sessionId;
    }

    @Override public final Integer getLevelOverride() {
        return null;
    }

    @Override public final boolean getDisposed() {
        return disposed;
    }

    @Override public final Integer getCallDepth() {
        return 1;
    }

    @Override public final String toString() {
        return Formatter2.describe(this, new Object[0], false);
    }
}
