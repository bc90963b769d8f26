/*
 * Handles the reply to the request-id request sent by ConnectionHandler. On a code-76 error that
 * is not already part of a retry, it schedules a RemoteDisconnectRetry 250 ms later; any other
 * error goes straight to the ReplyHandler. On success it unpacks the reply with
 * ClientSession.prepareBundle and checks, via the factory's createRequest, that the reply's
 * request info matches. It then builds localized request options and three timed trackers and
 * hands a new RequestImpl to the callback. Exceptions on that success path are logged and
 * delivered through the same callback.
 */
package app.transaction2;

import android.content.ComponentName;
import android.os.Handler;
import android.os.PersistableBundle;

import app.bundle.BundleHelper;
import app.context.ActionContextImpl;
import app.dispatch2.ActionRunner;
import app.dispatch2.FailureImpl;
import app.dispatch2.Failures2;
import app.dispatch2.MainThread;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestOptionsImpl;
import app.dispatch2.RenbezaClient;
import app.dispatch2.CallbackTracker;
import app.ipc.BundleSource;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.ipc.RequestInfo;
import app.ipc.Version;

import client.internal.ClientSupport;
import client.internal.ServerTime;

import keys.PayloadKeys;

import logging.ExtendedLogger;
import logging2.LogMessage;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import io.renbeza.client.Action;
import io.renbeza.client.Tier;

public final class ExecuteResultHandler extends Lambda implements Function3 {
    public final boolean retryable;
    public final ReplyHandler callback;
    public final ClientConnection response;
    public final ClientSession session;
    public final ActionRunner pending;
    public final Handler handler;
    public final Long timeout;
    public final MessageKey requestKey;

    public ExecuteResultHandler(
            boolean retryable,
            ReplyHandler callback,
            ClientConnection response,
            ClientSession session,
            ActionRunner pending,
            Handler handler,
            Long timeout,
            MessageKey requestKey)
    {
        super(3);
        this.retryable = retryable;
        this.callback = callback;
        this.response = response;
        this.session = session;
        this.pending = pending;
        this.handler = handler;
        this.timeout = timeout;
        this.requestKey = requestKey;
    }

    @Override
    public final Object invoke(Object object0, Object object1, Object object2) {
        MessengerClient context = (MessengerClient) object0;
        BundleSource requestId = (BundleSource) object1;
        Exception error = (Exception) object2;
        ClientSession session = this.session;
        RequestDispatcher client = session.client;
        ActionRunner pending = this.pending;
        ReplyHandler callback = this.callback;
        ClientConnection response = this.response;
        done: {
            if(error != null) {
                int deliver;
                // The code-76 retry happens only when retryable is false; RemoteDisconnectRetry
                // creates its ConnectionHandler with retryable true, so a second disconnect is
                // delivered instead of retried again.
                if(!this.retryable && Failures2.hasCode(error, 76)) {
                    // a scheduled retry takes over delivering the result
                    if(MainThread.schedule(250L, context.logger, "rf", new RemoteDisconnectRetry(context, session, this.pending, this.handler, this.timeout, callback, this.requestKey)) == null) {
                        deliver = 1;
                    } else {
                        deliver = 0;
                    }

                    ExtendedLogger logger = context.logger;
                    // The warning is written only when a retry was actually scheduled and level 5
                    // is enabled; a null timeout is shown as "no code".
                    if(logger != null && deliver == 0 && logger.isEnabled(5)) {
                        Object code = this.timeout;
                        LogMessage msg = logger.warnWith("Attempting retry, remote disconnect: (%s, %s) -> %s: %s", this.requestKey, code == null ? "no code" : code, pending, error);
                        if(msg != null) {
                            logger.withSpan(logger.getTagName(), 5, msg);
                        } else if(msg != null) {
                            logger.logAt(5, msg, logger.getTagName());
                        }
                    }
                } else {
                    deliver = 1;
                }

                if(deliver != 0) {
                    callback.invoke(null, error, response.capabilities);
                }
            } else {
                Exception failure;
                failed: {
                    RequestOptionsImpl requestOptionsImpl;
                    ActionRunner runner;
                    Handler handler;
                    Long code;
                    RenbezaClient renbezaClient;
                    ServerTime serverTime;
                    found: {
                        try {
                            // The raw bundle is kept so the options can be read from it later with
                            // getRequired, while prepareBundle supplies the payload and any
                            // decoded failure.
                            PersistableBundle bundle = requestId.toBundle();
                            Pair pair = ClientSession.prepareBundle(session, response, requestId);
                            PersistableBundle bundle1 = (PersistableBundle) pair.getFirst();
                            FailureImpl fail = (FailureImpl) pair.getSecond();
                            // Server time is read from the reply's connection before unmarshalling
                            // so it can be stored in the RequestImpl built below.
                            serverTime = response.client.context.environmentHolder;
                            BundleFactory connector = session.connector;
                            Action action = pending.action;
                            // Unlike RequestCompletion, no request id or POS data is passed; the
                            // returned value is only compared against the reply's request info id.
                            Object data = connector.createRequest(((ActionContextImpl) requestId).key, null, action, bundle1, fail, null, ((ActionContextImpl) requestId).version);
                            RequestInfo requestInfo = ((ActionContextImpl) requestId).requestInfo();
                            // If the request info is missing or its id differs from the
                            // unmarshalled value, control leaves this block and the "cannot obtain
                            // a request id" failure is delivered.
                            if(requestInfo != null && requestInfo.id.equals(data)) {
                                Version version = response.requestState.version;
                                // Options are created from the request info and then localized
                                // with the options bundle read under the connection's version.
                                requestOptionsImpl = client.applyLocale(client.createOptions(requestInfo), (PersistableBundle) BundleHelper.getRequired(bundle, PayloadKeys.optionsKey, version));
                                runner = this.pending;
                                handler = this.handler;
                                code = this.timeout;
                                renbezaClient = client.client;
                                // These locals are assigned only on this path, which is why the
                                // code after the found block can use them.
                                break found;
                            }
                        }
                        catch(Exception exception1) {
                            failure = exception1;
                            break failed;
                        }

                        try {
                            callback.invoke(null, new FailureImpl(null, null, null, 500, 400, 0, Tier.REMOTE, "cannot obtain a request id", null, 3407), response.capabilities);
                            break done;
                        }
                        catch(Exception exception1) {
                            failure = exception1;
                            break failed;
                        }
                    }

                    try {
                        // The component comes from the connector's current session, which may not
                        // be the connection this reply arrived on, and is null when none is
                        // current.
                        ClientConnection current = session.handle.currentSession();
                        ComponentName component;
                        if(current != null) {
                            component = current.component;
                        } else {
                            component = null;
                        }

                        RequestInfo optionsId = requestOptionsImpl.getRequestInfo();
                        // Three timed trackers named wait, exec and resp are created; all of them
                        // take the request info of these same options.
                        CallbackTracker waitEntry = ClientSupport.createTimedEntry(renbezaClient, "wait", optionsId, true);
                        RequestInfo timedId = requestOptionsImpl.getRequestInfo();
                        CallbackTracker execEntry = ClientSupport.createTimedEntry(renbezaClient, "exec", timedId, true);
                        CallbackTracker respEntry = ClientSupport.createTimedEntry(renbezaClient, "resp", timedId, true);
                        callback.invoke(new RequestImpl(client, optionsId, requestOptionsImpl, runner, handler, code, component, serverTime, null, waitEntry, execEntry, respEntry), null, response.capabilities);
                        break done;
                    }
                    catch(Exception exception1) {
                        failure = exception1;
                    }
                }

                // Exceptions from unmarshalling, the id check, building the options or request, or
                // thrown by the callback itself, all end here: they are logged at level 6 and then
                // passed to the callback.
                context.logger.logErrorMessage(6, failure, "Unmarshall failed: %s -> request for: %s", requestId, pending.action);
                callback.invoke(null, failure, response.capabilities);
            }
        }

        return Unit.INSTANCE;
    }
}
