/*
 * Runs the ten config actions through the inherited RequestDispatcher. Generic ActionDelegate
 * requests become typed action wrappers, and each action type gets its own ActionConfig with
 * timeouts, request options, privileges and step keys. Step callbacks for ConfigureRenbeza and
 * LoginRenbeza are routed by message key to processMessage before the superclass sees them. Remote
 * failure codes are remapped onto local codes. findState, getActionClass and createHandler each
 * branch over the same set of action interfaces, so a new action type needs a branch in each.
 */
package app.action;

import app.bundle.BundleHelper;
import app.context.ActionContextImpl;
import kotlin.text.Regex;
import app.dispatch.ClientCallbackTask;
import app.dispatch.ResponseTask;
import app.dispatch2.ActionConfig;
import app.dispatch2.ActionRunner;
import app.dispatch2.ClientContext;
import app.dispatch2.TierKey;
import app.dispatch2.FailureImpl;
import app.dispatch2.Failures2;
import app.dispatch2.MatchKey;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestView;
import app.dispatch2.RenbezaUtils;
import app.dispatch2.Flags;
import app.holder.StateHolder;
import app.ipc.BundleSource;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import app.logging.TaggedLogger;
import app.model.ClientLambda;
import app.model.StoreImpl;
import factory.ClientFactory;
import kotlin.Pair;
import app.transaction2.ClientSession;
import runtime.Objects2;
import client.internal.RandomFiller;
import client.internal.StateCheck;
import keys.PresetHolder;
import logging.ExtendedLogger;
import logging2.LogMessage;
import io.renbeza.client.Action;
import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Privileges;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.Tier;
import io.renbeza.client.config.ConfigAction;
import io.renbeza.client.config.ConfigManager;
import io.renbeza.client.config.ConfigureAtRenbeza;
import io.renbeza.client.config.ConfigureRenbeza;
import io.renbeza.client.config.GetCapabilities;
import io.renbeza.client.config.GetRuntime;
import io.renbeza.client.config.GetRenbezaKey;
import io.renbeza.client.config.GetStore;
import io.renbeza.client.config.GetStores;
import io.renbeza.client.config.LaunchRenbeza;
import io.renbeza.client.config.LoginAtRenbeza;
import io.renbeza.client.config.LoginRenbeza;
import io.renbeza.client.domain.RenbezaCredentials;
import io.renbeza.client.domain.UsernamePassword;
import io.renbeza.client.transaction.TransactionAction;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RenbezaConfigManager extends RequestDispatcher<ConfigAction<?>> implements ConfigManager {

    /**
     * Fixed at 20 by the constructor. It is returned as the dispatch limit and passed as the first
     * ActionConfig argument for GetStore.
     */
    public final int maxRetries;

    public RenbezaConfigManager(RequestView requestView) {
        super(requestView);
        this.maxRetries = 20;
    }

    @Override
    public final Boolean handleCallback(RequestImpl request, BundleSource callback, Object result, ClientCallbackTask task) {
        MessageKey key = ((ActionContextImpl) callback).key;
        Action action = request.config.action;
        boolean it;
        // ConfigureRenbeza has two steps: a store list handled with code 220 and StoreRequestTask
        // variant 0, and a single store handled with code -221 and FailureHandler2.
        if (action instanceof ConfigureRenbeza) {
            // These keys must match the step pairs registered for ConfigureRenbeza in
            // createHandler, or the step is never matched here.
            if (Objects2.areEqual(key, PresetHolder.CONFIGURE_RENBEZA_STORES)) {
                Object obj;
                if (result instanceof List) {
                    obj = (List) result;
                } else {
                    obj = null;
                }
                it = processMessage(request, key, obj, 220, new StoreRequestTask(this, request, callback, task, 0));
            } else if (Objects2.areEqual(key, PresetHolder.CONFIGURE_RENBEZA_STORE)) {
                Object obj2;
                if (result instanceof StoreImpl) {
                    obj2 = (StoreImpl) result;
                } else {
                    obj2 = null;
                }
                it = processMessage(request, key, obj2, -221, new FailureHandler2(task, request, callback, 0));
            } else {
                it = false;
            }
        } else if (!(action instanceof LoginRenbeza)) {
            it = false;
        } else if (!Objects2.areEqual(key, PresetHolder.LOGIN_RENBEZA_STEP)) {
            it = false;
        } else {
            Object obj3;
            if (result instanceof Pair) {
                obj3 = (Pair) result;
            } else {
                obj3 = null;
            }
            // The login step expects a Pair and uses code 210 with StoreRequestTask variant 1, the
            // same task class as the store list step.
            it = processMessage(request, key, obj3, 210, new StoreRequestTask(this, request, callback, task, 1));
        }
        Boolean valueOf = Boolean.valueOf(it);
        // Only a true result is returned directly; false still lets the superclass try the same
        // callback.
        if (valueOf.booleanValue()) {
            return valueOf;
        }
        return super.handleCallback(request, callback, result, task);
    }

    @Override
    public final ActionRunner findState(Action action) {
        Action state;
        ConfigAction configAction = (ConfigAction) action;
        // A non-delegate action is taken as already being a concrete action type.
        if (!(configAction instanceof ActionDelegate)) {
            state = configAction;
        } else {
            ActionDelegate actionDelegate = (ActionDelegate) configAction;
            Class type = actionDelegate.getType$renbeza_client_release();
            if (Objects2.areEqual(type, GetStore.class)) {
                state = new GetStoreAction(actionDelegate);
            } else if (Objects2.areEqual(type, GetStores.class)) {
                state = new GetStoresAction(actionDelegate);
            } else if (Objects2.areEqual(type, GetCapabilities.class)) {
                state = new GetCapabilitiesAction(actionDelegate);
            } else if (Objects2.areEqual(type, GetRuntime.class)) {
                state = new GetRuntimeAction(actionDelegate);
            } else if (Objects2.areEqual(type, GetRenbezaKey.class)) {
                state = new GetRenbezaKeyAction(actionDelegate);
            } else if (Objects2.areEqual(type, LaunchRenbeza.class)) {
                state = new LaunchRenbezaAction(actionDelegate);
            } else if (Objects2.areEqual(type, LoginRenbeza.class)) {
                state = new LoginRenbezaAction(actionDelegate);
            } else if (Objects2.areEqual(type, LoginAtRenbeza.class)) {
                state = new LoginAtRenbezaAction(actionDelegate);
            } else if (Objects2.areEqual(type, ConfigureRenbeza.class)) {
                state = new ConfigureRenbezaAction(actionDelegate);
            } else if (Objects2.areEqual(type, ConfigureAtRenbeza.class)) {
                state = new ConfigureAtRenbezaAction(actionDelegate);
            } else {
                // A delegate whose type matches none of the ten classes yields null, and the
                // method returns null below.
                state = null;
            }
        }
        if (state != null) {
            // With no handler config for the action, no runner is built and null is returned.
            ActionConfig it = getHandlerFor(state);
            if (it != null) {
                // The trailing constant changes with how many values are passed: 112 with two
                // values, 120 with one, 124 with none.
                if (state instanceof GetStore) {
                    return new ActionRunner(state, it, ((GetStore) state).getAcquirerStoreId(), ((GetStore) state).getStoreId(), null, 112);
                }
                if (state instanceof GetStores) {
                    return new ActionRunner(state, it, ((GetStores) state).getQuery(), ((GetStores) state).getLinked(), null, 112);
                }
                if (state instanceof GetRenbezaKey) {
                    return new ActionRunner(state, it, ((GetRenbezaKey) state).getType(), null, null, 120);
                }
                if (state instanceof LoginRenbeza) {
                    // LoginRenbeza and LoginAtRenbeza both pass their force flag boxed as a
                    // Boolean as the only value.
                    return new ActionRunner(state, it, Boolean.valueOf(((LoginRenbeza) state).getForce()), null, null, 120);
                }
                if (state instanceof LoginAtRenbeza) {
                    return new ActionRunner(state, it, Boolean.valueOf(((LoginAtRenbeza) state).getForce()), null, null, 120);
                }
                if (state instanceof ConfigureRenbeza) {
                    return new ActionRunner(state, it, ((ConfigureRenbeza) state).getQuery(), null, null, 120);
                }
                // GetCapabilities, GetRuntime, LaunchRenbeza and ConfigureAtRenbeza reach this
                // fallback and pass no values; ConfigureAtRenbeza's two flags are not copied into
                // the runner.
                return new ActionRunner(state, it, null, null, null, 124);
            }
        }
        return null;
    }

    @Override
    public final Class getActionClass(Action action) {
        ConfigAction configAction = (ConfigAction) action;
        if (configAction instanceof GetStore) {
            return GetStore.class;
        }
        if (configAction instanceof GetStores) {
            return GetStores.class;
        }
        if (configAction instanceof GetCapabilities) {
            return GetCapabilities.class;
        }
        if (configAction instanceof GetRuntime) {
            return GetRuntime.class;
        }
        if (configAction instanceof GetRenbezaKey) {
            return GetRenbezaKey.class;
        }
        if (configAction instanceof LaunchRenbeza) {
            return LaunchRenbeza.class;
        }
        if (configAction instanceof LoginRenbeza) {
            return LoginRenbeza.class;
        }
        if (configAction instanceof LoginAtRenbeza) {
            return LoginAtRenbeza.class;
        }
        if (configAction instanceof ConfigureRenbeza) {
            return ConfigureRenbeza.class;
        }
        if (configAction instanceof ConfigureAtRenbeza) {
            return ConfigureAtRenbeza.class;
        }
        return null;
    }

    @Override
    public final ClientSession getTimersSource() {
        return new ClientSession(this, new ConfigActionMarshaller(this.client, this.log, 0));
    }

    @Override
    public final int getDispatchLimit() {
        return this.maxRetries;
    }

    @Override
    public final RenbezaCredentials clobber(RenbezaCredentials credentials) {
        // Casts only when the type matches, so other credential types skip the username and
        // password step without throwing.
        UsernamePassword maybeCasted = ((UsernamePassword) (!(credentials instanceof UsernamePassword) ? null : credentials));
        if (maybeCasted != null) {
            RandomFiller.fillChars(maybeCasted.getUsername());
            RandomFiller.fillInts(maybeCasted.getPassword().getPassword());
        }
        RandomFiller.fillChars(credentials.getUnlockToken());
        TaggedLogger taggedLogger = this.log;
        // Logging needs both a logger and level 4 enabled. The message is built after filling, so
        // it formats the already-filled credentials.
        if (taggedLogger != null) {
            ExtendedLogger logger = taggedLogger.logger;
            if (logger.isEnabled(4)) {
                LogMessage warnWith = logger.warnWith("Clobbered credentials: %s", credentials);
                if (warnWith != null) {
                    taggedLogger.withSpan(logger.getTagName(), 4, warnWith);
                } else if (warnWith != null) {
                    taggedLogger.logAt(4, warnWith, logger.getTagName());
                }
            }
        }
        return credentials;
    }

    @Override
    public final ActionConfig createHandler(Class cls, boolean noRecovery) {
        Regex descriptor2;
        if (cls.equals(GetStore.class)) {
            MessageKey storeKey = PresetHolder.GET_STORE;
            MessageKey capabilitiesKey = PresetHolder.GET_CAPABILITIES;
            descriptor2 = RenbezaUtils.ALPHANUMERIC_FILTER;
            StateHolder stateHolder = new StateHolder(storeKey, capabilitiesKey);
            Flags createOptions = ClientFactory.createOptions(2, true);
            MatchKey createRequestConfig = ClientFactory.createRequestConfig(true, Integer.valueOf(1), BundleHelper.mode8, 24);
            MatchKey commandConfig = ClientFactory.createCommandConfig(30);
            ClientLambda clientLambda = new ClientLambda(4, this);
            TransactionAction.class.isAssignableFrom(cls);
            // early timeout is half of the regular one
            long earlyTimeout = TimeUnit.SECONDS.toMillis(35) / 2;
            // GetStore is the only branch using the constructor form that takes maxRetries, a
            // StateHolder built from the store and capabilities keys, and a ClientLambda.
            return new ActionConfig(this.maxRetries, cls, noRecovery, stateHolder, true, Boolean.valueOf(true), false, createRequestConfig, commandConfig, null, null, null, createOptions, Long.valueOf(TimeUnit.SECONDS.toMillis(35)), earlyTimeout, new Pair[0], clientLambda, null, null);
        } else if (cls.equals(GetStores.class)) {
            descriptor2 = RenbezaUtils.ALPHANUMERIC_FILTER;
            // GetStores is the only action whose ResponseTask uses the CONFIG_ADMIN_REMOTE and
            // CONFIG_ADMIN privileges. It also passes Flags built directly rather than through
            // createOptions.
            return new ActionConfig(cls, noRecovery, PresetHolder.GET_STORES, false, Boolean.valueOf(true), ClientFactory.createRequestConfig(true, Integer.valueOf(1), BundleHelper.mode8, 24), ClientFactory.createCommandConfig(30), null, null, null, new Flags(true, true), Long.valueOf(TimeUnit.SECONDS.toMillis(35)), 0L, null, new ResponseTask(this.client, new Privileges[]{Privileges.CONFIG_ADMIN_REMOTE, Privileges.CONFIG_ADMIN}, 1), null, 223016);
        } else if (cls.equals(GetCapabilities.class)) {
            descriptor2 = RenbezaUtils.ALPHANUMERIC_FILTER;
            // GetCapabilities registers no request or command config, only options, the 35 second
            // timeout and a ResponseTask with the CONFIG and LOGIN privileges.
            return new ActionConfig(cls, noRecovery, PresetHolder.GET_CAPABILITIES, false, Boolean.valueOf(true), null, null, null, null, null, ClientFactory.createOptions(2, false), Long.valueOf(TimeUnit.SECONDS.toMillis(35)), 0L, null, new ResponseTask(this.client, new Privileges[]{Privileges.CONFIG, Privileges.LOGIN}, 1), null, 223208);
        } else if (cls.equals(GetRuntime.class)) {
            // GetRuntime is the only lookup without a ResponseTask, so no privileges are attached.
            return new ActionConfig(cls, noRecovery, PresetHolder.GET_RUNTIME, false, Boolean.valueOf(true), null, null, null, null, null, ClientFactory.createOptions(2, true), Long.valueOf(TimeUnit.SECONDS.toMillis(35)), 0L, null, null, null, 255976);
        } else if (cls.equals(GetRenbezaKey.class)) {
            descriptor2 = RenbezaUtils.ALPHANUMERIC_FILTER;
            // GetRenbezaKey passes false where most lookups pass true, and uses a request config
            // with 4 where the others use 1 and no mode.
            return new ActionConfig(cls, noRecovery, PresetHolder.GET_RENBEZA_KEY, false, Boolean.valueOf(false), ClientFactory.createRequestConfig(false, Integer.valueOf(4), null, 60), null, null, null, null, ClientFactory.createOptions(2, true), Long.valueOf(TimeUnit.SECONDS.toMillis(35)), 0L, null, new ResponseTask(this.client, new Privileges[]{Privileges.CONFIG, Privileges.LOGIN}, 1), null, 223144);
        } else if (cls.equals(LaunchRenbeza.class)) {
            descriptor2 = RenbezaUtils.ALPHANUMERIC_FILTER;
            return new ActionConfig(cls, noRecovery, PresetHolder.LAUNCH_RENBEZA, false, Boolean.valueOf(false), null, null, null, null, null, ClientFactory.createOptions(2, true), Long.valueOf(TimeUnit.SECONDS.toMillis(35)), 0L, null, new ResponseTask(this.client, new Privileges[]{Privileges.CONFIG, Privileges.LOGIN}, 1), null, 223208);
        } else if (cls.equals(LoginRenbeza.class)) {
            // This step key is the one handleCallback matches for LoginRenbeza. Renaming one
            // without the other breaks login steps.
            return new ActionConfig(cls, noRecovery, PresetHolder.LOGIN_RENBEZA, false, null, ClientFactory.createRequestConfig(false, null, null, 62), null, null, null, null, ClientFactory.createOptions(2, false), Long.valueOf(TimeUnit.MINUTES.toMillis(3)), 0L, new Pair[]{new Pair(PresetHolder.LOGIN_RENBEZA_STEP, ClientFactory.createFlagConfig(62))}, null, null, 173984);
        } else if (cls.equals(LoginAtRenbeza.class)) {
            // LoginAtRenbeza shares LoginRenbeza's request config and 3-minute (180000 ms) timeout
            // but registers no step pairs, so handleCallback never matches it and always defers to
            // the superclass.
            return new ActionConfig(cls, noRecovery, PresetHolder.LOGIN_AT_RENBEZA, false, null, ClientFactory.createRequestConfig(false, null, null, 62), null, null, null, null, ClientFactory.createOptions(2, false), Long.valueOf(TimeUnit.MINUTES.toMillis(3)), 0L, null, null, null, 255904);
        } else if (cls.equals(ConfigureRenbeza.class)) {
            // Two steps are registered: a store list and a single store. Both keys are handled in
            // handleCallback for ConfigureRenbeza.
            return new ActionConfig(cls, noRecovery, PresetHolder.CONFIGURE_RENBEZA, false, Boolean.valueOf(true), ClientFactory.createRequestConfig(true, Integer.valueOf(1), BundleHelper.mode9, 24), null, null, null, null, ClientFactory.createOptions(2, false), Long.valueOf(TimeUnit.MINUTES.toMillis(15)), 0L, new Pair[]{new Pair(PresetHolder.CONFIGURE_RENBEZA_STORES, new MatchKey(-1, null, false, StateCheck.FALSE_CHECK, null, null, null, null, 64)), new Pair(PresetHolder.CONFIGURE_RENBEZA_STORE, ClientFactory.createFlagConfig(62))}, null, null, 239520);
        } else if (cls.equals(ConfigureAtRenbeza.class)) {
            // ConfigureAtRenbeza has the same 15-minute (900000 ms) timeout as ConfigureRenbeza
            // but no step pairs and no request config.
            return new ActionConfig(cls, noRecovery, PresetHolder.CONFIGURE_AT_RENBEZA, false, Boolean.valueOf(true), null, null, null, null, null, ClientFactory.createOptions(2, false), Long.valueOf(TimeUnit.MINUTES.toMillis(15)), 0L, null, null, null, 255968);
        } else {
            return null;
        }
    }

    @Override
    public final boolean requestFor(ConfigAction configAction, Long windowMillis, RequestHandlerOnRequest request) {
        // Forwards to the inherited dispatchOnRequest, with null as its last argument.
        return dispatchOnRequest(configAction, windowMillis, request, null);
    }

    @Override
    public final FailureImpl createFailure(Object error, Request request, Object payload, Integer statusCode) {
        boolean isRequestImpl = request instanceof RequestImpl;
        RequestImpl requestImpl;
        if (isRequestImpl) {
            requestImpl = (RequestImpl) request;
        } else {
            requestImpl = null;
        }
        // The conversion runs first, so both exits below work on a FailureImpl; the request code
        // is null when the request is null.
        FailureImpl failure = ClientFactory.toFailure(error, requestImpl != null ? requestImpl.info : null, request != null ? request.getRequestCode() : null);
        int code = failure.getCode();
        // failures already in the 2000 range are passed on as they are
        if (2000 <= code && code < 3000) {
            return failure;
        }
        // Remapping reads the request's info, so only RequestImpl requests qualify.
        if (isRequestImpl) {
            Failure rootCause = FailureUtil.rootCause(failure);
            Integer rootCode = rootCause != null ? rootCause.getCode() : null;
            // map the remote root cause onto a local failure code
            Integer mappedCode = null;
            if (rootCode != null) {
                int value = rootCode.intValue();
                if (value == 10110 || value == 10501) {
                    mappedCode = 2200;
                } else if (value == 10100) {
                    mappedCode = 2000;
                } else if (value == 10200) {
                    mappedCode = 2100;
                } else if (value == 10300) {
                    mappedCode = 700;
                } else if (value == 10000 || value == 10500) {
                    mappedCode = 2300;
                } else if (value == 320) {
                    // Code 320 is remapped, to 2400, only when its detailed code is 230. Any other
                    // 320 keeps mappedCode null and goes to the superclass.
                    Integer detailedCode = rootCause.getDetailedCode();
                    if (detailedCode != null && detailedCode.intValue() == 230) {
                        mappedCode = 2400;
                    }
                }
            }
            if (mappedCode != null) {
                TierKey errorInfo = Failures2.newErrorInfo(mappedCode);
                // The root cause is cast to FailureImpl here, so a root cause of another Failure
                // type throws ClassCastException.
                TierKey causeInfo = rootCause != null ? BundleHelper.toErrorCode((FailureImpl) rootCause, null) : null;
                RequestInfo info = ((RequestImpl) request).info;
                String message = rootCause != null ? rootCause.getMessage() : null;
                // The root cause's message and error are preferred; the converted failure supplies
                // each one only when the root cause gives null.
                if (message == null) {
                    message = failure.message;
                }
                Throwable cause = rootCause != null ? rootCause.getError() : null;
                if (cause == null) {
                    cause = failure.getError();
                }
                FailureImpl mapped = new FailureImpl(null, info, errorInfo, causeInfo, 0, Tier.REMOTE, null, message, cause, null, 6477);
                mapped.value = payload;
                // A null status code leaves the callbackId the constructor set.
                if (statusCode != null) {
                    mapped.callbackId = statusCode;
                }
                return mapped;
            }
        }
        // Unmapped codes and non-RequestImpl requests reach the superclass with the converted
        // failure rather than the raw error.
        return super.createFailure(failure, request, payload, statusCode);
    }
}
