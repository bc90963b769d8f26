/*
 * Routes transaction client actions through the generic request dispatcher it extends: payments,
 * loyalty, refunds, single and bulk lookups, receipts, batches, cancellations and pending
 * processing. findState unwraps client delegates into typed actions, fetches each action's
 * ActionConfig through getHandlerFor, and packs the action's arguments into an ActionRunner.
 * createHandler builds one ActionConfig per action class. createOptions and applyLocale build
 * TransactionOptions from a bundle, and logUnsupportedOptions checks them against the connected
 * side's version. handleCallback intercepts loyalty-token messages, and createFailure turns remote
 * failure codes and transaction states into client-facing codes before falling back to the
 * superclass.
 */
package app.transaction;

import app.dispatch2.ActionConfig;
import app.dispatch2.ActionRunner;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.RenbezaUtils;
import app.dispatch2.RequestView;
import app.dispatch2.ErrorInfo;
import app.dispatch2.FailureImpl;
import app.dispatch2.Failures2;
import app.dispatch2.Flags;
import app.dispatch2.MatchKey;
import app.dispatch2.PendingRequest;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestOptionsImpl;
import app.dispatch2.TierKey;
import app.dispatch2.Version;
import app.dispatch2.Versions;

import android.os.PersistableBundle;

import io.renbeza.client.Action;
import io.renbeza.client.ActionDelegate;
import io.renbeza.client.CapabilitiesUtil;
import io.renbeza.client.Entity;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Privileges;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.domain.DomainUtil;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.TransactionStates;
import io.renbeza.client.transaction.CancellationTransaction;
import io.renbeza.client.transaction.GetBatches;
import io.renbeza.client.transaction.GetReceipt;
import io.renbeza.client.transaction.GetTransaction;
import io.renbeza.client.transaction.GetTransactions;
import io.renbeza.client.transaction.LoyaltyTransaction;
import io.renbeza.client.transaction.PaymentTransaction;
import io.renbeza.client.transaction.ProcessPendingTransaction;
import io.renbeza.client.transaction.RefundTransaction;
import io.renbeza.client.transaction.StoreCard;
import io.renbeza.client.transaction.TransactionAction;
import io.renbeza.client.transaction.TransactionManager;
import io.renbeza.client.transaction.TransactionRequestOptions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import app.action.StoreRequestTask;

import app.bundle.BundleHelper;

import app.dispatch.ClientCallbackTask;
import app.dispatch.ResponseTask;

import collections.CellJoiner;

import app.context.ActionContextImpl;

import factory.ClientFactory;

import client.internal.DispatchFunction;
import client.internal.StateCheck;

import app.ipc.BundleSource;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;

import keys.MessageIds;
import keys.Messages;
import keys.PayloadKeys;

import logging.ExtendedLogger;

import app.logging.TaggedLogger;

import logging2.LogMessage;

import app.model.ClientLambda;
import app.model.TransactionRecord;

import kotlin.Pair;

import pool.ObjectPool;

import app.transaction2.ClientConnector;
import app.transaction2.ClientSession;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import runtime.Objects2;

public final class RenbezaTransactionManager extends RequestDispatcher<TransactionAction<?>> implements TransactionManager {

    /**
     * Set to 10 in the constructor and never changed; getDispatchLimit returns it as the dispatch
     * limit.
     */
    public final int retryLimit;

    @Override
    public final TransactionRequestOptions options(Request request) {
        // The cast throws ClassCastException if a request reaches this manager carrying any other
        // options type.
        return (TransactionRequestOptions) request.getOptions();
    }

    public RenbezaTransactionManager(RequestView source) {
        super(source);
        retryLimit = 10;
    }

    /**
     * Only a LoyaltyTransaction request receiving a LOYALTY_TOKEN message is handled here. Every
     * other message, and any token message that processMessage does not accept, falls through to
     * the superclass handler.
     */
    @Override public final Boolean handleCallback(
            final RequestImpl request, BundleSource source,
            Object value, final ClientCallbackTask callback) {

        // The cast assumes every callback source is an ActionContextImpl, and it throws for any
        // other BundleSource.
        MessageKey key = ((ActionContextImpl) source).key;
        boolean handled = false;

        if (request.config.action instanceof LoyaltyTransaction) {
            Messages.INSTANCE.getClass();

            if (Objects2.areEqual(key, MessageIds.LOYALTY_TOKEN)) {
                // A value that is not a LoyaltyToken is passed as null instead of failing a cast,
                // so processMessage decides what a missing token means.
                handled = processMessage(request, key, value instanceof LoyaltyToken ? (LoyaltyToken) value : null, 200,
                        new StoreRequestTask(this, request, source, callback, 2));
            }
        }

        if (handled) {
            return true;
        } else {
            return super.handleCallback(request, source, value, callback);
        }
    }

    /**
     * Returns null when the action cannot be resolved: either a delegate of an unlisted type, or
     * an action with no config from getHandlerFor. Otherwise each action type gets a runner
     * carrying its own arguments.
     */
    @Override public final ActionRunner findState(final Action action) {
        TransactionAction transactionAction = (TransactionAction) action;
        Amount defaultAmount = DefaultAmount.defaultAmount;
        Action action2;

        // Delegates from the client are wrapped in the matching typed action
        if (!(transactionAction instanceof ActionDelegate)) {
            action2 = transactionAction;
        }
        else {
            ActionDelegate delegate = (ActionDelegate) transactionAction;
            // Types are matched by exact class equality, so a delegate reporting a subclass of one
            // of these interfaces maps to null and findState returns null.
            Class type = delegate.getType$renbeza_client_release();
            if (Objects2.areEqual(type, PaymentTransaction.class)) {
                action2 = new PaymentTransactionAction(delegate);
            }
            else if (Objects2.areEqual(type, LoyaltyTransaction.class)) {
                action2 = new LoyaltyTransactionAction(delegate);
            }
            else if (Objects2.areEqual(type, RefundTransaction.class)) {
                action2 = new RefundAction(delegate);
            }
            else if (Objects2.areEqual(type, GetTransaction.class)) {
                action2 = new TransactionLookup(delegate);
            }
            else if (Objects2.areEqual(type, GetReceipt.class)) {
                action2 = new ReceiptTransaction(delegate);
            }
            else if (Objects2.areEqual(type, GetTransactions.class)) {
                action2 = new GetTransactionsAction(delegate);
            }
            else if (Objects2.areEqual(type, GetBatches.class)) {
                action2 = new BatchesTransaction(delegate);
            }
            else if (Objects2.areEqual(type, CancellationTransaction.class)) {
                action2 = new CancelTransaction(delegate);
            }
            else if (Objects2.areEqual(type, ProcessPendingTransaction.class)) {
                action2 = new ProcessPendingAction(delegate);
            }
            else {
                action2 = null;
            }
        }

        // getHandlerFor is skipped for unresolved delegates, so a null action2 always ends in a
        // null result.
        ActionConfig matcher = action2 != null ? getHandlerFor(action2) : null;

        if (matcher != null) {
            // The instanceof checks run in this order, so an action implementing several of these
            // interfaces takes the first matching branch.
            if (action2 instanceof LoyaltyTransaction) {
                LoyaltyTransaction action3 = (LoyaltyTransaction) action2;

                Amount amount = action3.getAmount();
                Scheme scheme = action3.getScheme();
                String posReferenceNumber = action3.getPosReferenceNumber();
                StoreCard storeCard = action3.getStoreCard();
                Boolean surcharge = action3.getSurcharge();

                return new ActionRunner(
                        action2, matcher,
                        amount, scheme, posReferenceNumber, storeCard, surcharge);
            }
            else if (action2 instanceof PaymentTransaction) {
                PaymentTransaction action3 = (PaymentTransaction) action2;

                Amount amount = action3.getAmount();
                Scheme scheme = action3.getScheme();
                String posReferenceNumber = action3.getPosReferenceNumber();
                StoreCard storeCard = action3.getStoreCard();
                Boolean surcharge = action3.getSurcharge();

                return new ActionRunner(
                        action2, matcher,
                        amount, scheme, posReferenceNumber, storeCard, surcharge);
            }
            else if (action2 instanceof RefundTransaction) {
                RefundTransaction action3 = (RefundTransaction) action2;

                Amount amount = action3.getAmount();
                Scheme scheme = action3.getScheme();
                String posReferenceNumber = action3.getPosReferenceNumber();

                // Refunds pass only amount, scheme and POS reference; the store-card and surcharge
                // fields used for payment and loyalty are not carried.
                return new ActionRunner(
                        action2, matcher,
                        amount, scheme, posReferenceNumber, 96);
            }
            else if (action2 instanceof GetTransaction) {
                GetTransaction action3 = (GetTransaction) action2;

                String requestId = action3.getRequestId();

                return new ActionRunner(
                        action2, matcher,
                        requestId, null, null, 120);
            }
            else if (action2 instanceof GetReceipt) {
                GetReceipt action3 = (GetReceipt) action2;

                String requestId = action3.getRequestId();

                return new ActionRunner(
                        action2, matcher,
                        requestId, null, null, 120);
            }
            else if (action2 instanceof GetTransactions) {
                GetTransactions action3 = (GetTransactions) action2;

                Tier origin = action3.getOrigin();
                String batchNumber = action3.getBatchNumber();
                Entity entity = action3.getEntity();

                // A transaction list query passes its origin tier, batch number and entity in the
                // three argument slots that lookups fill with a request id and two nulls.
                return new ActionRunner(
                        action2, matcher,
                        origin, batchNumber, entity, 96);
            }
            else if (action2 instanceof CancellationTransaction) {
                CancellationTransaction action3 = (CancellationTransaction) action2;

                String requestId = action3.getRequestId();

                // Without a request id the latest recent request is cancelled, if any
                Object target;
                // With no request id, the most recent cached request inside the cancellation
                // window is targeted. If there is none, a FailureImpl is placed in the id slot, so
                // the runner is handed a failure instead of a string.
                if (requestId == null) {
                    RequestInfo cached = findCachedBatch();
                    String cachedId = cached != null ? cached.id : null;
                    if (cachedId == null) {
                        target = new FailureImpl(null, null, null, 1800, 1002, 0, null, "!latest", null, 3535);
                    }
                    else {
                        target = cachedId;
                    }
                }
                else {
                    target = requestId;
                }
                return new ActionRunner(
                        action2, matcher, target,
                        null, null, 120);
            }
            else if (action2 instanceof ProcessPendingTransaction) {
                ProcessPendingTransaction action3 = (ProcessPendingTransaction) action2;

                String requestId = action3.getRequestId();

                return new ActionRunner(
                        action2, matcher,
                        requestId, null, null, 120);
            }
            else {
                // GetBatches has no branch of its own and lands here with no arguments, as does
                // any other resolved type.
                return new ActionRunner(action2, matcher, null, null, null, 124);
            }}
        else return null;
    }

    /**
     * Maps an action to the client interface it implements, checked in the same order as
     * findState. Unlike findState's runner branches, this also covers GetBatches. Unknown actions
     * return null.
     */
    @Override public final Class getActionClass(Action action) {
        TransactionAction action2 = (TransactionAction) action;
        if (action2 instanceof LoyaltyTransaction) {
            return LoyaltyTransaction.class;
        }
        else if (action2 instanceof PaymentTransaction) {
            return PaymentTransaction.class;
        }
        else if (action2 instanceof RefundTransaction) {
            return RefundTransaction.class;
        }
        else if (action2 instanceof GetTransaction) {
            return GetTransaction.class;
        }
        else if (action2 instanceof GetReceipt) {
            return GetReceipt.class;
        }
        else if (action2 instanceof GetTransactions) {
            return GetTransactions.class;
        }
        else if (action2 instanceof GetBatches) {
            return GetBatches.class;
        }
        else if (action2 instanceof CancellationTransaction) {
            return CancellationTransaction.class;
        }
        else if (action2 instanceof ProcessPendingTransaction) {
            return ProcessPendingTransaction.class;
        }
        else {
            return null;
        }
    }

    @Override public final ClientSession getTimersSource() {
        // Each call builds a fresh ClientSession and CsvWriter around the shared client and log;
        // nothing is cached between calls.
        return new ClientSession(this, new CsvWriter(client, log));
    }
    /**
     * Exposes retryLimit, so the value is always 10.
     */
    @Override public final int getDispatchLimit() { return retryLimit; }

    /**
     * Returns the source of the newest tracked request that passed STATE_CHECK, but only while it
     * is still inside the cancellation window. It returns null when there is no such request, no
     * current session, or the window has passed.
     */
    public final RequestInfo findCachedBatch() {
        StateCheck check = StateCheck.STATE_CHECK;

        // Only the first element of the list that collectBackwards builds from the store's
        // filtered values is examined; older entries are never considered.
        PendingRequest latest2 = (PendingRequest) CellJoiner.firstOrNull(
                RequestView.collectBackwards((ArrayList) store.filteredValues(), check));
        if (latest2 != null) {
            client.getClientManager().getClass();
            ObjectPool pool = ClientConnector.pool;
            ClientCapabilities capabilities = SupportUtils.currentSession();
            // Only requests started within the cancellation interval (plus 10 seconds) count
            if (capabilities != null && (latest2.startedAt + capabilities.cancellationInterval + 10_000L) > System.currentTimeMillis()) {
                return latest2.source;
            }
        }
        return null;
    }

    /**
     * Builds a new ActionConfig for each supported action class on every call, passing enabled
     * through unchanged. Any other class yields null. Timeouts as written: loyalty 300000 (minimum
     * 30000), payment and process-pending 240000 (minimum 20000), refund 180000 (minimum 20000),
     * transaction list 60000, lookups, receipts and batches 35000, cancellation none.
     */
    @Override public final ActionConfig createHandler(Class key, boolean enabled) {

        if (key.equals(LoyaltyTransaction.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.LOYALTY;

            MatchKey config = ClientFactory.createRequestConfig(false, null, null, 62);
            MatchKey config2 = ClientFactory.createCommandConfig(62);
            MatchKey config3 = ClientFactory.createDefaultConfig(Versions.batchTypes, 40);
            MatchKey privileges = ClientFactory.createPrivilegesConfig(Privileges.STORE_CARD, Versions.storeCard);
            MatchKey typed = ClientFactory.createTypedConfig(Versions.appTexts);
            // This is the only config with a per-message flag entry. It is keyed by LOYALTY_TOKEN,
            // the same key handleCallback checks before taking over a callback.
            Pair[] flags = { new Pair(MessageIds.LOYALTY_TOKEN, ClientFactory.createFlagConfig(63)) };

            long timeout = Long.valueOf(300000L);
            long minimumTimeout = 30_000;

            return new ActionConfig(
                    key, enabled, ident, false, null,
                    config, config2, config3, privileges, typed,
                    null,
                    timeout, minimumTimeout,
                    flags, null, null, 231472);
        }
        else if (key.equals(PaymentTransaction.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.PAYMENT;

            // Payment matches loyalty except for true as the first request-config argument and the
            // absence of a message flag entry.
            MatchKey config = ClientFactory.createRequestConfig(true, null, null, 62);
            MatchKey config2 = ClientFactory.createCommandConfig(62);
            MatchKey config3 = ClientFactory.createDefaultConfig(Versions.batchTypes, 40);
            MatchKey privileges = ClientFactory.createPrivilegesConfig(Privileges.STORE_CARD, Versions.storeCard);
            MatchKey typed = ClientFactory.createTypedConfig(Versions.appTexts);

            long timeout = Long.valueOf(240_000L);
            long minimumTimeout = 20_000;

            return new ActionConfig(
                    key, enabled, ident, false, null,
                    config, config2, config3, privileges, typed,
                    null,
                    timeout, minimumTimeout,
                    null, null, null, 247856);
        }
        else if (key.equals(RefundTransaction.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.REFUND;

            // Refund keeps the request, command and default match keys but has neither the
            // store-card privilege nor the typed app-text config that payment uses.
            MatchKey config = ClientFactory.createRequestConfig(true, null, null, 62);
            MatchKey config2 = ClientFactory.createCommandConfig(62);
            MatchKey config3 = ClientFactory.createDefaultConfig(Versions.batchTypes, 40);

            long timeout = Long.valueOf(180_000L);
            long minimumTimeout = 20_000L;

            return new ActionConfig(
                    key, enabled, ident, false, null,
                    config, config2, config3, null, null,
                    null,
                    timeout, minimumTimeout,
                    null, null, null, 249392);
        }
        else if (key.equals(GetTransaction.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.GET_TRANSACTION;
            MatchKey config = ClientFactory.createRequestConfig(false, 5, null, 60);

            // GetTransaction and GetReceipt share identical match and option settings. Only the
            // receipt config adds SET_LOCAL_TIER as its dispatch function.
            Flags flags = ClientFactory.createOptions(2, true);

            long timeout = Long.valueOf(35_000L);
            long minimumTimeout = 0L;

            return new ActionConfig(
                    key, enabled, ident, true, null,
                    config, null, null, null, null,
                    flags,
                    timeout, minimumTimeout,
                    null, null, null, 255920);
        }
        else if (key.equals(GetReceipt.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.GET_RECEIPT;
            MatchKey config = ClientFactory.createRequestConfig(false, 5, null, 60);

            Flags flags = ClientFactory.createOptions(2, true);

            long timeout = Long.valueOf(35_000L);
            long minimumTimeout = 0L;

            return new ActionConfig(
                    key, enabled, ident, true, null,
                    config, null, null, null, null,
                    flags,
                    timeout, minimumTimeout,
                    null, null, DispatchFunction.SET_LOCAL_TIER, 124848);
        }
        else if (key.equals(GetTransactions.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.GET_TRANSACTIONS;

            MatchKey config = ClientFactory.createRequestConfig(true, null, null, 62);
            MatchKey config2 = ClientFactory.createCommandConfig(60);
            MatchKey config3 = ClientFactory.createDefaultConfig(null, 62);

            // The transaction list is the only config that supplies both a dispatch function and a
            // tier function.
            Flags flags = new Flags(true, true);

            long timeout = Long.valueOf(60_000L);
            long minimumTimeout = 0L;

            return new ActionConfig(
                    key, enabled, ident, true, null,
                    config, config2, config3, null, null,
                    flags,
                    timeout, minimumTimeout,
                    null,
                    DispatchFunction.GET_TRANSACTIONS_FN,
                    DispatchFunction.SET_REMOTE_TIER, 91696);
        }
        else if (key.equals(GetBatches.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.GET_BATCHES;

            Flags flags = new Flags(true, true);

            Privileges[] privileges = new Privileges[] {
                Privileges.GET_TRANSACTIONS,
                Privileges.GET_TRANSACTIONS_REMOTE };
            Regex descriptor = RenbezaUtils.ALPHANUMERIC_FILTER;
            // GetBatches has no match keys at all. Its response task is limited to the two
            // get-transactions privileges listed above.
            ResponseTask responseTask = new ResponseTask(client, privileges, 1);

            long timeout = Long.valueOf(35_000L);
            long minimumTimeout = 0L;

            return new ActionConfig(
                    key, enabled, ident, true, null,
                    null, null, null, null, null,
                    flags,
                    timeout, minimumTimeout,
                    null, responseTask, null, 223216);
        }
        else if (key.equals(CancellationTransaction.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.CANCELLATION;
            MatchKey config = ClientFactory.createRequestConfig(false, 5, null, 60);

            // Boxed as Long so that null can be passed; cancellation is the only branch without a
            // timeout value.
            Long timeout = null;
            long minimumTimeout = 0L;

            return new ActionConfig(
                    key, enabled, ident, false, null,
                    config, null, null, null, null,
                    null,
                    timeout, minimumTimeout,
                    null, null, DispatchFunction.SET_LOCAL_TIER_ALT, 126896);
        }
        else if (key.equals(ProcessPendingTransaction.class)) {
            Messages.INSTANCE.getClass();

            MessageKey ident = MessageIds.PROCESS_PENDING;
            MatchKey config = ClientFactory.createRequestConfig(true, 5, null, 60);

            Flags flags = ClientFactory.createOptions(2, true);

            long timeout = Long.valueOf(240_000L);
            long minimumTimeout = 20_000L;

            return new ActionConfig(
                    key, enabled, ident, false, null,
                    config, null, null, null, null,
                    flags,
                    timeout, minimumTimeout,
                    null, new ClientLambda(13, this), null, 214960);
        }
        return null;
    }

    @Override
    public final FailureImpl logUnsupportedOptions(RequestOptionsImpl options2, ClientCapabilities capabilities) {
        TransactionOptions typed;
        if (options2 instanceof TransactionOptions) {
            typed = (TransactionOptions) options2;
        }
        else typed = null;

        if (typed != null) {
            Version version = capabilities.descriptor.version;
            BatchType batchType = typed.getBatchType();
            if (batchType != null) {
                Version minVersion = Versions.batchTypes;
                if (version.compareVersion(minVersion) < 0) {
                    return new FailureImpl(null, options2.getRequestInfo(), null, 200, Integer.valueOf(153), 0, null,
                            "!version: " + version + " < " + minVersion + ": " + batchType, null, 3533);
                }
            }

            // Count options that the connected version does not support
            int usages = 0;
            if (version.compareVersion(Versions.appTexts) < 0) {
                // These maps are dereferenced without null checks, so the options must supply
                // non-null maps whenever the version is older than appTexts.
                Map<Integer, String> titles = typed.getAppTitles();
                Map<Integer, String> texts = typed.getAppTexts();

                if (version.compareVersion(Versions.storeCard) < 0) {
                    boolean keepsVar = titles.containsKey(200) || texts.containsKey(200);
                    if (keepsVar) {
                        usages += 1;
                    }

                    boolean usesVar = false;

                    String v1 = titles.get(100);
                    // The search is case-sensitive, because ignoreCase is false, and only entry
                    // 100 in titles, then in texts, is examined.
                    boolean hasVar = (v1 != null && StringsKt.contains(v1, "@{card", false));
                    if (hasVar)
                        usesVar = true;
                    if (!usesVar) {
                        String v2 = texts.get(100);
                        boolean hasVar2 = (v2 != null && StringsKt.contains(v2, "@{card", false));
                        if (hasVar2)
                            usesVar = true;
                    }

                    if (usesVar) {
                        usages += 1;
                    }
                }
                // Key 110 is counted for any version older than appTexts, even one that already
                // supports storeCard.
                boolean keepsVar = titles.containsKey(110) || texts.containsKey(110);
                if (keepsVar) {
                    usages += 1;
                }
            }

            if (version.compareVersion(Versions.languages) >= 0) {
                Locale loc = ((TransactionOptions) options2).explicitCardHolderLocale();
                String lang = loc != null ? loc.getLanguage() : null;
                // No explicit locale, or a locale without a language, counts as supported.
                boolean match = lang != null ? !CapabilitiesUtil.supportedLanguages(capabilities).contains(lang) : false;
                if (match) {
                    usages += 1;
                }
            }

            if (usages > 0) {
                TaggedLogger log = this.log;
                if (log != null) {
                    ExtendedLogger logger = log.logger;

                    // The warning is built only when a logger is present and level 5 is enabled,
                    // so the counting has no effect otherwise.
                    if (logger.isEnabled(5)) {
                        LogMessage logMessage = logger.warnWith("%d unsupported transaction request option(s): %s -> %s",
                                usages, version, typed);

                        if (logMessage != null) {
                            log.withSpan(logger.getTagName(), 5, logMessage);
                        }
                        else if (logMessage != null) {
                            log.logAt(5, logMessage, logger.getTagName());
                        }
                    }}
            }}
        super.logUnsupportedOptions(options2, capabilities);
        return null;
    }

    @Override
    public final boolean requestFor(final TransactionAction action, Long timeout, RequestHandlerOnRequest request) {
        // Forwards with null as the last argument to the shared dispatch path.
        return dispatchOnRequest(action, timeout, request, null);
    }

    /**
     * A failure already in the client range 1000 to 1999 is returned unchanged. Otherwise, for a
     * RequestImpl, the root cause's code, detail code and transaction state are mapped to a client
     * code, and a new remote-tier failure is built. Anything left unmapped goes to the superclass.
     */
    @Override public final FailureImpl createFailure(Object cause, Request request, Object value, Integer code) {

        RequestInfo info2 = null;
        if (request instanceof RequestImpl) {
            info2 = ((RequestImpl) request).info;
        }
        FailureImpl failure = ClientFactory.toFailure(cause, info2, request != null? request.getRequestCode() : null);

        int code2 = failure.getCode();
        // Example: a converted code of 1400 is returned as is, while 12010 goes on to the mapping
        // below.
        if (1000 <= code2 ? code2 < 2000 : false) {
            return failure;
        }
        else {
            RequestImpl request2 = null;
            if (request instanceof RequestImpl) {
                request2 = (RequestImpl) request;
            }
            if (request2 != null) {
                Failure cause2 = FailureUtil.rootCause(failure);
                FailureImpl failure2 = null;
                if (cause2 instanceof FailureImpl) {
                    failure2 = (FailureImpl) cause2;
                }
                ErrorInfo causeInfo = failure2 != null ? failure2.failureDetail : null;
                // Only the hashCode of the detail code is kept; the checks below compare it
                // against fixed integers.
                Integer causeInfoCode = causeInfo != null ? Integer.valueOf(causeInfo.code.hashCode()) : null;

                Integer info3 = null;

                // Rules are tried in priority order, and the first one that sets info3 wins. Code
                // 12000 with detail 5020 or 5025 is checked before the hash match and the
                // 12500/2121 case, all giving 1400.
                if (failure2 != null && failure2.getCode() == 12000) {
                    Integer detailedCode = failure2.getDetailedCode();
                    if (detailedCode != null && detailedCode == 5020) {
                        info3 = 1400;
                    }
                    else {
                        detailedCode = failure2.getDetailedCode();
                        if (detailedCode != null && detailedCode == 5025) {
                            info3 = 1400;
                        }
                    }}
                if (info3 == null) {
                    if (failure2 != null && failure2.getCode() == 12000 && causeInfoCode != null && causeInfoCode == -646680151) {
                        info3 = 1400;
                    }
                    else if (failure2 != null && failure2.getCode() == 12500) {
                        Integer detailedCode2 = failure2.getDetailedCode();
                        if (detailedCode2 != null && detailedCode2 == 2121) {
                            info3 = 1400;
                        }
                    }}

                // Example: a root cause with code 12020 maps to 1810, whatever value or
                // transaction state was supplied.
                if (info3 == null) {
                    if (failure2 != null && failure2.getCode() == 12010) {
                        info3 = 1800;
                    }
                    else if (failure2 != null && failure2.getCode() == 12020) {
                        info3 = 1810;
                    }
                    else if (failure2 != null && failure2.getCode() == 12030) {
                        info3 = 1300;
                    }
                }
                // State-based mapping applies only when no code rule matched, the value is a
                // TransactionRecord, and the request's client options are not transactional.
                if (info3 == null && value instanceof TransactionRecord && !((RequestImpl) request).clientOptions.transactional) {
                    TransactionRecord record = (TransactionRecord) value;
                    if (record.state == TransactionStates.DECLINED) {
                        if (causeInfoCode != null && causeInfoCode == -1151858325) {
                            info3 = 1010;
                        }
                        else {
                            Integer declinedCode = failure2 != null ? failure2.getDetailedCode() : null;
                            // A declined record gives 1010 for a matching detail hash or detail
                            // code -4864, and 1000 otherwise.
                            info3 = (declinedCode != null && declinedCode == -4864 ? 1010 : 1000);
                        }
                    }
                    else if (record.state == TransactionStates.CANCELLED) {
                        info3 = 1100;
                    }
                    else if (record.state == TransactionStates.FAILED) {
                        Integer detailedCode3 = failure2 != null ? failure2.getDetailedCode() : null;
                        // Example: a FAILED record with detail 5031 or 5032 maps to 1550, 5510 to
                        // 1410, and a null or unlisted detail code to 1200.
                        info3 = (detailedCode3 != null && detailedCode3 == 5510 ? 1410 : detailedCode3 != null && detailedCode3 == 5520 ? 1510 : detailedCode3 != null && detailedCode3 == 5540 ? 1600 : detailedCode3 != null && detailedCode3 == 5030 ? 1500 : detailedCode3 != null && detailedCode3 == 5031 ? 1550 : (detailedCode3 != null && detailedCode3 == 5032 ? 1550 : 1200));
                    }
                    else if (record.state == TransactionStates.PROCESSING) {
                        info3 = 1300;
                    }
                }

                if (info3 != null) {
                    TierKey info = Failures2.newErrorInfo(info3);
                    TierKey tierCode = failure2 != null ? BundleHelper.toErrorCode(failure2, null) : null;
                    RequestInfo info4 = ((RequestImpl) request).info;
                    // Message and throwable come from the root cause when it has them, and from
                    // the converted outer failure otherwise.
                    String message = failure2 != null && failure2.message != null? failure2.message : failure.message;
                    Tier tier = Tier.REMOTE;
                    Throwable throwable = failure2 != null ? failure2.getError() : null;
                    if (throwable == null) {
                        throwable = failure.getError();
                    }

                    FailureImpl f = new FailureImpl(null, info4, info, tierCode, 0, tier, null, message, throwable, null, 6477);

                    f.value = value;
                    TransactionRecord record2 = value instanceof TransactionRecord? (TransactionRecord) value : null;
                    ErrorInfo info5 = record2 != null? record2.context : null;
                    // The record's own error context takes precedence over the root cause's
                    // detail.
                    f.failureDetail = info5!=null? info5 : causeInfo;

                    // The callback id is overwritten only when a code was supplied.
                    if (code != null) f.callbackId=code;

                    return f;
                }
            }
        }
        // The converted failure, not the raw cause, is handed on, so the superclass sees request
        // info that was already attached.
        return super.createFailure(failure, request, value, code);
    }

    @Override
    public final RequestOptionsImpl applyLocale(RequestOptionsImpl options2, PersistableBundle bundle) {
        // The cast requires options created by createOptions or otherwise of type
        // TransactionOptions; any other type throws.
        TransactionOptions typed = (TransactionOptions) options2;

        String loc = (String) BundleHelper.getValue(bundle, PayloadKeys.LOCALE);
        if (loc != null) {
            // Locale and amount-code settings change only when their keys are present, so existing
            // values survive a bundle that lacks them.
            typed.appLocale2 = Locale.forLanguageTag(loc);
        }
        Boolean amountCodes = (Boolean) BundleHelper.getValue(bundle, PayloadKeys.AMOUNT_ISO_CODES);
        if (amountCodes != null) {
            typed.setAmountIsoCodes(amountCodes);
        }

        // Unlike the two settings above, the batch type is set even when the key is absent, using
        // batchTypeOf's result for a null string.
        typed.setBatchType(DomainUtil.batchTypeOf(
                (String) BundleHelper.getValue(bundle, PayloadKeys.BATCH_TYPE)));

        // The superclass applies its own fields afterwards, and the same options instance is
        // returned.
        super.applyLocale(options2, bundle);
        return options2;
    }

    @Override
    public final RequestOptionsImpl createOptions(RequestInfo info) {
        // Each request info gets its own TransactionOptions, the type that applyLocale casts to
        // without a check.
        return new TransactionOptions(info);
    }
}
