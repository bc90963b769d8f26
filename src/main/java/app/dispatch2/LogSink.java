package app.dispatch2;

import client.internal.Disposable;

/**
 * A dispatch target that can be disposed; callbacks aimed at a disposed one are not run.
 */
public interface LogSink extends Disposable {
}
