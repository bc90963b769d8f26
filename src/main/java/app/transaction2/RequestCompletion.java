/*
 * Completion step that receives either a RequestImpl or a FailureImpl for an incoming request and
 * turns it into work for the dispatcher. Without a current connection, or when an error was
 * captured at construction, it dispatches a RequestTask carrying that error or a local "no
 * connection" failure. With a request and no failure it unmarshals the data via prepareBundle and
 * createRequest and launches a SendBlock under the dispatcher scope's lock. With a failure it
 * converts the failure, refreshes the current session with a RequestBuilder carrying it, and
 * dispatches a failure task. Every dispatch uses code 110.
 */
package app.transaction2;

import android.os.PersistableBundle;

import app.context.ActionContextImpl;
import app.dispatch.RequestTask;
import app.dispatch.ResponseTask;
import app.dispatch2.FailureImpl;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestImpl;
import factory.ClientFactory;
import app.ipc.BundleSource;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.ipc.RequestInfo;
import app.ipc.Version;
import app.send.SendBlock;
import app.transaction.TransactionMarshaller;
import format.Formatter2;

import client.internal.IdentifiedValue;
import client.internal.ServerTime;

import keys.BundleKey;
import keys.KeyGroup;
import keys.PresetHolder;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import io.renbeza.client.Action;
import io.renbeza.client.Tier;

public final class RequestCompletion extends Lambda implements Function2 {
    public final ClientSession session;
    public final Exception error;
    public final RequestInfo requestId;
    public final BundleSource requestKey;
    public final MessengerClient context;

    public RequestCompletion(
            ClientSession session,
            Exception error,
            RequestInfo requestId,
            BundleSource requestKey,
            MessengerClient context)
    {
        super(2);
        this.session = session;
        this.error = error;
        this.requestId = requestId;
        this.requestKey = requestKey;
        this.context = context;
    }

    @Override
    public final Object invoke(Object object0, Object object1) {
        RequestImpl request = (RequestImpl) object0;
        FailureImpl failure = (FailureImpl) object1;
        // The connection is read from the connector when this runs, not when the completion was
        // created.
        ClientConnection connection = this.session.handle.currentSession();
        done: {
            if(connection != null && this.error == null) {
                if(request != null) {
                    ServerTime serverTime = connection.client.context.environmentHolder;
                    // lastState is overwritten only when server time is known; otherwise the
                    // request keeps its earlier value.
                    if(serverTime != null) {
                        request.lastState = serverTime;
                    }
                }

                RequestDispatcher client;
                RequestTask task;
                dispatch: {
                    if(failure == null) {
                        if(request == null) {
                            // With neither a request nor a failure, nothing is dispatched and the
                            // call has no effect.
                            break done;
                        }

                        // prepareBundle runs before the try, so only the factory call and the key,
                        // version and POS lookups below are turned into a RequestTask on failure.
                        Pair pair = ClientSession.prepareBundle(this.session, connection, this.requestKey);
                        PersistableBundle bundle = (PersistableBundle) pair.getFirst();
                        FailureImpl convertedFailure = (FailureImpl) pair.getSecond();
                        Action action = request.config.action;
                        Object data;
                        try {
                            BundleFactory connector = this.session.connector;
                            BundleSource requestKey = this.requestKey;
                            MessageKey messageKey = ((ActionContextImpl) requestKey).key;
                            Version version = ((ActionContextImpl) requestKey).version;
                            PresetHolder presetHolder;
                            if(requestKey instanceof PresetHolder) {
                                presetHolder = (PresetHolder) requestKey;
                            } else {
                                presetHolder = null;
                            }

                            // POS data from the preset takes precedence over the request options
                            PersistableBundle posData;
                            if(presetHolder != null) {
                                BundleKey posDataKey = KeyGroup.posDataKey;
                                // The cast assumes every PresetHolder source is also an
                                // ActionContextImpl.
                                posData = ((ActionContextImpl) presetHolder).bundleFor(posDataKey);
                                if(posData == null) {
                                    posData = request.getOptions().getPosData();
                                }
                            } else {
                                posData = request.getOptions().getPosData();
                            }

                            // Unlike ExecuteResultHandler, this passes the stored request id and
                            // the chosen POS data into createRequest.
                            data = connector.createRequest(messageKey, this.requestId, action, bundle, convertedFailure, posData, version);
                        }
                        catch(Throwable exception) {
                            this.context.logger.logErrorMessage(6, exception, "Unmarshall failed: %s -> action: %s", bundle, action);
                            client = this.session.client;
                            // The unmarshal exception becomes the task's error and is dispatched
                            // at the end instead of sending anything.
                            task = new RequestTask(client, request, exception, 5);
                            break dispatch;
                        }

                        RequestDispatcher client1 = this.session.client;
                        ResponseTask responseTask = new ResponseTask(this.session, request);
                        IdentifiedValue scope = client1.dispatcher;
                        synchronized(scope.lock) {
                            // Launching under scope.lock and then leaving through done means the
                            // success path never reaches the RequestTask dispatch at the end.
                            Formatter2.launch(scope, null, new SendBlock(client1, request, this.requestKey, data, responseTask), 5);
                            break done;
                        }
                    }

                    // The request may be null when only a failure arrived; its request code is
                    // then passed as null.
                    FailureImpl failure1 = ClientFactory.toFailure(failure, this.requestId, request != null ? request.requestCode : null);
                    TransactionMarshaller pipeline = this.session.pipeline;
                    BundleSource requestKey = this.requestKey;
                    ActionContextImpl actionContext = (ActionContextImpl) requestKey;
                    RequestBuilder request1 = new RequestBuilder((TransactionBundles) pipeline.primary, (FailureBundleCodec) pipeline.secondary, (BundleFactory) pipeline.tertiary, actionContext.key, actionContext.version);
                    // The builder carries the source's request info, the source itself and the
                    // converted failure, and copies request fields only when a request exists.
                    request1.context = actionContext.requestInfo();
                    request1.source = requestKey;
                    request1.error = failure1;
                    if(request != null) {
                        request1.setRequest(request);
                    }

                    // The current session is read again and may differ from the one checked at
                    // entry; the refresh is skipped if none is current.
                    ClientConnection current = this.session.handle.currentSession();
                    if(current != null) {
                        current.refreshRequest(request1);
                    }

                    client = this.session.client;
                    task = new RequestTask(client, request, failure1, 5);
                }

                client.dispatch(request, 110, task);
            }
            else {
                RequestDispatcher client_ = this.session.client;
                Object error = this.error;
                if(error == null) {
                    // This fallback applies only when the connection was missing and no error was
                    // captured.
                    error = new FailureImpl(null, null, null, 480, 98, 0, Tier.LOCAL, "no connection", null, 3407);
                }

                client_.dispatch(request, 110, new RequestTask(client_, request, error, 5));
            }
        }

        return Unit.INSTANCE;
    }
}
