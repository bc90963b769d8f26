/*
 * Runs 250 ms after ExecuteResultHandler sees a code-76 failure. It logs the retry at level 4,
 * then asks the session's connector to run a fresh ConnectionHandler when ready. That handler is
 * created with retryable true, so the repeated request-id exchange will not schedule another
 * retry. Callback, handler, timeout and key are carried over unchanged.
 */
package app.transaction2;

import android.os.Handler;

import app.dispatch2.ActionRunner;
import app.dispatch2.ActionSession;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;

import logging.ExtendedLogger;
import logging2.LogMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import io.renbeza.client.Action;

public final class RemoteDisconnectRetry extends Lambda implements Function0 {
    public final MessengerClient context;
    public final ClientSession session;
    public final ActionRunner pending;
    public final Handler handler;
    public final Long timeout;
    public final ReplyHandler callback;
    public final MessageKey requestKey;

    public RemoteDisconnectRetry(
            MessengerClient context,
            ClientSession session,
            ActionRunner pending,
            Handler handler,
            Long timeout,
            ReplyHandler callback,
            MessageKey requestKey)
    {
        super(0);
        this.context = context;
        this.session = session;
        this.pending = pending;
        this.handler = handler;
        this.timeout = timeout;
        this.callback = callback;
        this.requestKey = requestKey;
    }

    @Override
    public final Object invoke() {
        ExtendedLogger logger = this.context.logger;
        if(logger != null && logger.isEnabled(4)) {
            Object code = this.timeout;
            // A null timeout is shown as "no code" in the log line.
            Object key = code == null ? "no code" : code;
            LogMessage msg = logger.warnWith("Retrying because remote disconnect: (%s, %s) -> %s", this.requestKey, key, this.pending);
            if(msg != null) {
                logger.withSpan(logger.getTagName(), 4, msg);
            } else if(msg != null) {
                logger.logAt(4, msg, logger.getTagName());
            }
        }

        ClientSession session = this.session;
        ClientConnector connection = session.handle;
        ActionRunner pending = this.pending;
        ActionSession actionSession = null;
        Action action;
        // The pending runner may be null; then there is no action and readiness defaults to true
        // below.
        if(pending != null) {
            action = pending.action;
        } else {
            action = null;
        }

        if(action instanceof ActionSession) {
            actionSession = (ActionSession) action;
        }

        // Only an action that is an ActionSession supplies its own readiness flag; every other
        // action, or none, passes true to runWhenReady.
        connection.runWhenReady(actionSession != null ? actionSession.isReady() : true, new ConnectionHandler(this.callback, session, pending, true, this.handler, this.timeout));
        return Unit.INSTANCE;
    }
}
