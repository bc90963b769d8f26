// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), a device-side host that can't be
// had here: the answers of its service to the SDK's Messenger protocol. It reads each message as the
// SDK writes it (messaging.MessageFactory.build: what = key, arg1 = version, arg2 = sequence offset,
// the keys.MessageKeys sections as PersistableBundles) and replies as the SDK reads a reply
// (app.dispatch.TaggedLambda kind 19): the same key and version, the offset negated, replyTo the
// service's own messenger, and a transaction section with the service's descriptor, time, request
// and capabilities. Every answer is computed from the request and from what the service keeps
// (SandboxState, Ledger); values are written and read with the SDK's keys and app.bundle.BundleHelper.
package io.renbeza.sandbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import app.bundle.BundleHelper;
import app.ipc.ChunkRange;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import io.renbeza.client.ClientUtil;
import io.renbeza.client.Privileges;
import io.renbeza.client.RenbezaKeyTypes;
import io.renbeza.client.Tier;
import keys.BooleanKeys;
import keys.BundleKey;
import keys.BundleKeys2;
import keys.CapabilityKeys;
import keys.DefaultPresets;
import keys.DescriptorKeys;
import keys.ErrorKeys;
import keys.ExtendedKeys;
import keys.IntegratorKeys;
import keys.KeyGroup;
import keys.LongKeys;
import keys.MerchantKeys;
import keys.MessageIds;
import keys.MessageKeys;
import keys.PayloadKeys;
import keys.PresetHolder;
import keys.PresetSource;
import keys.SessionKeys;
import keys.SharedKeys;
import keys.TransactionSections;
import keys.ValueKeys;
import keys.VersionKeys;

public final class SandboxProtocol implements Handler.Callback {
    private static final String TAG = ServerService.TAG;

    private final ServerService service;
    private final SandboxState state;
    private final Ledger ledger;
    /**
     * Requests waiting for the client's answer to a step of the service's own (a loyalty payment's token,
     * the stores to choose from), by the offset of the step's message.
     */
    private final Map<Integer, Message> waiting = new HashMap<>();
    private int tokens;

    public SandboxProtocol(ServerService service) {
        this.service = service;
        this.state = service.state;
        this.ledger = service.ledger;
        if (service.codec == null) {
            service.codec = new BundleTransactionCodec();
        }
    }

    /** A received message: its key and sections. */
    static final class Request {
        final MessageKey key;
        final Map<BundleKey, PersistableBundle> sections = new LinkedHashMap<>();
        /** The payload of the client's answer to the step sent for it (a loyalty payment's amount, the store chosen). */
        PersistableBundle answer;

        Request(Message message) {
            key = new MessageKey(message.what >>> 8, (byte) message.what);
            Bundle data = message.peekData();
            if (data != null) {
                data.setClassLoader(SandboxProtocol.class.getClassLoader());
                for (Object section : KeyGroup.allKeys) {
                    Parcelable value = data.getParcelable(((BundleKey) section).name);
                    if (value instanceof PersistableBundle && !((PersistableBundle) value).isEmpty()) {
                        sections.put((BundleKey) section, (PersistableBundle) value);
                    }
                }
            }
        }

        boolean is(MessageKey preset) {
            return key.major == preset.major;
        }

        /**
         * An abort: the abort preset, or a request's own key (the one that its request info names) with
         * a failure (the abort's reason).
         */
        boolean aborts() {
            return is(DefaultPresets.preset) || sections.containsKey(MessageKeys.failure);
        }

        PersistableBundle payload() {
            PersistableBundle payload = sections.get(MessageKeys.payload);
            return payload != null ? payload : new PersistableBundle();
        }

        /** A section of the transaction section (session, descriptor, integrator, request...). */
        PersistableBundle part(BundleKey key) {
            PersistableBundle transaction = sections.get(MessageKeys.transaction);
            return transaction == null ? null : (PersistableBundle) BundleHelper.getValue(transaction, key);
        }

        String sessionId() {
            PersistableBundle session = part(TransactionSections.session);
            return session == null ? null : (String) BundleHelper.getValue(session, SessionKeys.id);
        }

        RequestInfo info() {
            return RequestInfo.fromBundle(part(TransactionSections.request));
        }
    }

    /** What a reply carries besides the service's own sections. */
    static final class Answer {
        RequestInfo info;
        PersistableBundle payload;
        PersistableBundle failure;
        SandboxState.Account account;
        /** For a message of the service's own (a loyalty token, a processing update), not a reply: its key and offset. */
        MessageKey key;
        int offset;

        static Answer value(Object value) {
            Answer answer = new Answer();
            answer.payload = new PersistableBundle();
            BundleHelper.putValue(answer.payload, SharedKeys.anyKey, value);
            return answer;
        }

        static Answer payload(PersistableBundle payload) {
            Answer answer = new Answer();
            answer.payload = payload;
            return answer;
        }

        /** A failure of the service (LOCAL from its side; the SDK reads it as REMOTE). */
        static Answer failure(int code, Integer detail, String message) {
            Answer answer = new Answer();
            answer.failure = new PersistableBundle();
            BundleHelper.putValue(answer.failure, BundleKeys2.CODE, code);
            BundleHelper.putValue(answer.failure, BundleKeys2.DETAILED_CODE, detail);
            BundleHelper.putValue(answer.failure, BundleKeys2.MESSAGE, message);
            BundleHelper.putValue(answer.failure, BundleKeys2.ORIGIN, Tier.LOCAL.name());
            return answer;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        Message step = message.arg2 < 0 ? waiting.remove(-message.arg2) : null;
        if (step != null) {
            // the client's answer to a step: its request is answered with it (a loyalty payment taken with
            // its amount, the chosen store linked), or dropped when the client answers with a failure (it aborted)
            Request answer = new Request(message);
            if (!answer.aborts()) {
                Request request = new Request(step);
                request.answer = answer.payload();
                respond(step, request);
            }
            return true;
        }
        // Only requests are answered (a positive offset); the service's own messages (steps) get answers above.
        if (message.replyTo == null || message.arg2 <= 0) {
            return true;
        }
        Request request = new Request(message);
        if (service.cardMillis > 0 && !request.aborts()
                && (request.is(MessageIds.PAYMENT) || request.is(MessageIds.LOYALTY) || request.is(MessageIds.REFUND)
                        || request.is(MessageIds.CANCELLATION))) {
            // the card is presented first: taken after cardMillis, unless an abort forgot the request before
            Message held = Message.obtain(message);
            RequestInfo info = request.info();
            progress(message, request, info);
            new Handler(service.thread.getLooper()).postDelayed(() -> {
                if (info == null || state.issued(info.id) != null) {
                    respond(held, request);
                }
            }, service.cardMillis);
            return true;
        }
        respond(message, request);
        return true;
    }

    /**
     * The processing updates of a request that the service holds, when its request section asks for
     * them: it has taken the request (SUBSCRIBED) and its screen is processing it (ACTIVE). Each is a
     * message of the service's own under the action's processing key.
     */
    private void progress(Message message, Request request, RequestInfo info) {
        PersistableBundle options = request.part(TransactionSections.request);
        SandboxState.Session session = state.session(request.sessionId());
        if (session == null || options == null || !Boolean.TRUE.equals(BundleHelper.getValue(options, PayloadKeys.processingUpdates))) {
            return;
        }
        for (String update : new String[]{"SUBSCRIBED", "ACTIVE"}) {
            Answer answer = step(Answer.value(update), MessageKey.withMinor(DefaultPresets.PROGRESS, request.key.minor));
            answer.info = info;
            answer.account = session.account;
            reply(message, request, answer);
        }
    }

    /** The answer as a message of the service's own under the key: a step that the client answers, or an update. */
    private Answer step(Answer answer, MessageKey key) {
        answer.key = key;
        answer.offset = ++tokens;
        return answer;
    }

    private void respond(Message message, Request request) {
        Answer answer;
        try {
            answer = answer(request);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot answer " + request.key, e);
            answer = Answer.failure(470, null, "cannot answer " + request.key + ": " + e);
        }
        if (answer != null && answer.offset != 0) {
            waiting.put(answer.offset, Message.obtain(message));
        }
        if (answer != null) {
            reply(message, request, answer);
        }
    }

    private Answer answer(Request request) {
        if (request.is(PresetSource.DEFAULT)) {
            return connect(request);
        }
        if (request.is(DefaultPresets.disconnect)) {
            state.close(request.sessionId());
            return null;
        }
        if (request.is(DefaultPresets.RESULT)) {
            // a failure that the client reports: its request is not taken any more
            PersistableBundle failure = request.sections.get(MessageKeys.failure);
            RequestInfo failed = failure == null ? null
                    : RequestInfo.fromBundle((PersistableBundle) BundleHelper.getValue(failure, BundleKeys2.REQUEST));
            if (failed != null) {
                state.forget(failed.id);
            }
            return null;
        }
        SandboxState.Session session = state.session(request.sessionId());
        if (session == null) {
            return Answer.failure(490, null, "unknown session: " + request.sessionId());
        }
        Answer answer = sessionAnswer(request, session);
        if (answer != null && answer.account == null) {
            answer.account = session.account;
        }
        return answer;
    }

    private Answer sessionAnswer(Request request, SandboxState.Session session) {
        if (request.is(DefaultPresets.pingKey)) {
            return Answer.value(session.id);
        }
        if (request.is(DefaultPresets.requestIdKey)) {
            return requestId(request, session);
        }
        if (request.is(MessageIds.OFFLOAD_LOGS)) {
            // a chunk of the client's log: kept for its account, acknowledged with TRUE
            session.account.offloaded.addAll(java.util.Arrays.asList((String[]) BundleHelper.getValue(request.payload(), ValueKeys.value)));
            return Answer.value(true);
        }
        RequestInfo info = request.info();
        if (request.aborts()) {
            return abort(request, session, info);
        }
        SandboxState.Issued issued = info == null ? null : state.issued(info.id);
        Answer answer;
        if (issued == null || !issued.sessionId.equals(session.id)) {
            answer = Answer.failure(320, null, "unknown request: " + (info == null ? null : info.id));
        } else {
            issued.used = true;
            answer = config(request, session.account, info);
            if (answer == null) {
                answer = transaction(request, session, info);
            }
            if (answer == null) {
                answer = Answer.failure(320, null, "unknown action: " + request.key);
            }
        }
        if (answer.info == null) {
            answer.info = info;
        }
        return answer;
    }

    /** The connect handshake: a session for the client's integrator; the reply value is its id. */
    private Answer connect(Request request) {
        SandboxState.Account account = account(request);
        if (account == null) {
            return Answer.failure(100, null, "no integrator");
        }
        PersistableBundle descriptor = request.part(TransactionSections.descriptor);
        String clientId = descriptor == null ? null : (String) BundleHelper.getValue(descriptor, DescriptorKeys.clientId);
        String appPackage = descriptor == null ? null : (String) BundleHelper.getValue(descriptor, DescriptorKeys.appPackage);
        Object stickiness = BundleHelper.getValue(request.payload(), ValueKeys.value);
        SandboxState.Session session = state.open(clientId, appPackage, account,
                stickiness == null ? null : stickiness.toString());
        Answer answer = Answer.value(session.id);
        answer.account = account;
        return answer;
    }

    /**
     * The request-id exchange: a new request id for the action key that the client binds (sent as
     * major and minor). It comes back in the request section, and as the value that the SDK's
     * config marshaller reads from this reply (PayloadKeys.descriptorKey).
     */
    private Answer requestId(Request request, SandboxState.Session session) {
        PersistableBundle payload = request.payload();
        Integer major = (Integer) BundleHelper.getValue(payload, VersionKeys.majorKey);
        Integer minor = (Integer) BundleHelper.getValue(payload, VersionKeys.minorKey);
        Integer actionKey = major == null ? null : major << 8 | (minor == null ? 0 : minor & 0xFF);
        SandboxState.Issued issued = state.issue(session.id, actionKey);
        PersistableBundle reply = new PersistableBundle();
        BundleHelper.putValue(reply, PayloadKeys.descriptorKey, issued.id);
        Answer answer = Answer.payload(reply);
        answer.info = new RequestInfo("pos", major == null ? null : new MessageKey(major, minor == null ? 0 : minor),
                session.id, issued.id, issued.time, null, null, null);
        return answer;
    }

    /**
     * An abort of a request: true when it is stopped (not yet taken, or a transaction still
     * processing), false when it has already been done.
     */
    private Answer abort(Request request, SandboxState.Session session, RequestInfo info) {
        SandboxState.Issued issued = info == null ? null : state.issued(info.id);
        if (issued == null) {
            return Answer.failure(320, null, "unknown request: " + (info == null ? null : info.id));
        }
        boolean stopped;
        if (!issued.used) {
            state.forget(issued.id);
            stopped = true;
        } else {
            // a loyalty payment waiting for its amount is dropped; else what the request has processing
            stopped = waiting.values().removeIf(held -> issued.id.equals(new Request(held).info().id))
                    | ledger.stop(session.account.key, issued.id);
        }
        Answer answer = Answer.value(stopped);
        answer.info = info;
        return answer;
    }

    /** The config actions (keys.PresetHolder), as app.action.ConfigActionMarshaller writes and reads them. */
    private Answer config(Request request, SandboxState.Account account, RequestInfo info) {
        PersistableBundle payload = request.payload();
        if (request.is(PresetHolder.LOGIN_RENBEZA) || request.is(PresetHolder.LOGIN_AT_RENBEZA)) {
            PersistableBundle integrator = request.part(TransactionSections.integrator);
            int[] secret = integrator == null ? null : (int[]) BundleHelper.getValue(integrator, IntegratorKeys.secret);
            if (account.integratorId == null || account.merchant == null || secret == null || secret.length == 0) {
                return Answer.failure(100, null, "integrator incomplete: " + account.key);
            }
            if (request.is(PresetHolder.LOGIN_RENBEZA)) {
                // a person's login: the POS is asked for the credentials (the step, state 0: enter them);
                // refused ones get the payment app's wrong-login failure (10100, which the SDK reads as 2000)
                if (request.answer == null) {
                    Answer ask;
                    try {
                        ask = step(Answer.payload(passwordKey(account)), PresetHolder.LOGIN_RENBEZA_STEP);
                    } catch (java.security.GeneralSecurityException e) {
                        return Answer.failure(470, null, "no key: " + e);
                    }
                    BundleHelper.putValue(ask.payload, SharedKeys.anyKey, 0);
                    return ask;
                }
                if (!credentials(account, request.answer)) {
                    return Answer.failure(10100, null, "INVALID_CREDENTIALS");
                }
            }
            Boolean force = (Boolean) BundleHelper.getValue(payload, BooleanKeys.boolKey);
            if (!account.authenticated || Boolean.TRUE.equals(force)) {
                account.authenticated = true;
                account.loginTime = System.currentTimeMillis();
            }
            return Answer.value(true);
        }
        if (request.is(PresetHolder.CONFIGURE_RENBEZA) || request.is(PresetHolder.CONFIGURE_AT_RENBEZA)) {
            if (!account.authenticated) {
                return Answer.failure(110, 30, "AUTHENTICATION_REQUIRED");
            }
            String query = (String) BundleHelper.getValue(payload, ExtendedKeys.offsetKey);
            java.util.function.Predicate<SandboxState.Store> named = store -> store.matches(query);
            String wanted = query;
            if (query == null && request.is(PresetHolder.CONFIGURE_RENBEZA)) {
                if (request.answer == null) {
                    // no store named: the account's stores go to the client, which chooses one
                    List<PersistableBundle> stores = new ArrayList<>();
                    for (SandboxState.Store store : account.stores) {
                        stores.add(store(store));
                    }
                    return step(Answer.payload(list(stores, info)), PresetHolder.CONFIGURE_RENBEZA_STORES);
                }
                // the store that the client chose, by its id
                String chosen = (String) BundleHelper.getValue(request.answer, ExtendedKeys.storeIdKey);
                named = store -> String.valueOf(store.id).equals(chosen);
                wanted = chosen;
            }
            for (SandboxState.Store store : account.stores) {
                if (named.test(store)) {
                    account.linked = store;
                    return Answer.payload(store(store));
                }
            }
            return Answer.failure(320, null, "no store: " + wanted);
        }
        if (request.is(PresetHolder.GET_STORES)) {
            if (!account.authenticated) {
                return Answer.failure(110, 30, "AUTHENTICATION_REQUIRED");
            }
            String query = (String) BundleHelper.getValue(payload, ExtendedKeys.offsetKey);
            Boolean linked = (Boolean) BundleHelper.getValue(payload, ExtendedKeys.enabledKey);
            List<PersistableBundle> stores = new ArrayList<>();
            for (SandboxState.Store store : account.stores) {
                if (store.matches(query) && (linked == null || linked == (store == account.linked))) {
                    stores.add(store(store));
                }
            }
            return Answer.payload(list(stores, info));
        }
        if (request.is(PresetHolder.GET_STORE)) {
            String acquirerStoreId = (String) BundleHelper.getValue(payload, ExtendedKeys.acquirerStoreIdKey);
            String storeId = (String) BundleHelper.getValue(payload, ExtendedKeys.storeIdKey);
            SandboxState.Store found = acquirerStoreId == null && storeId == null ? account.linked : null;
            for (SandboxState.Store store : account.stores) {
                if (acquirerStoreId != null ? store.acquirerStoreId.equals(acquirerStoreId)
                        : storeId != null && String.valueOf(store.id).equals(storeId)) {
                    found = store;
                }
            }
            return Answer.payload(found == null ? new PersistableBundle() : store(found));
        }
        if (request.is(PresetHolder.GET_CAPABILITIES)) {
            // the capabilities travel in every reply's transaction section
            return Answer.payload(new PersistableBundle());
        }
        if (request.is(PresetHolder.GET_RENBEZA_KEY)) {
            // the key of the one type that the stand-in knows: the public part of the account's password key
            String type = (String) BundleHelper.getValue(payload, LongKeys.secondKey);
            if (!RenbezaKeyTypes.PASSWORD.name().equals(type)) {
                return Answer.failure(320, null, "no key of type " + type);
            }
            try {
                return Answer.payload(passwordKey(account));
            } catch (java.security.GeneralSecurityException e) {
                return Answer.failure(470, null, "no key: " + e);
            }
        }
        if (request.is(PresetHolder.GET_RUNTIME)) {
            return Answer.value(runtime(account));
        }
        if (request.is(PresetHolder.LAUNCH_RENBEZA)) {
            return Answer.value(launch());
        }
        return null;
    }

    /** The public half of the account's password key, as the SDK reads a RenbezaKey. */
    private static PersistableBundle passwordKey(SandboxState.Account account) throws java.security.GeneralSecurityException {
        PersistableBundle key = new PersistableBundle();
        BundleHelper.putValue(key, LongKeys.payloadKey, account.passwordKey().getPublic().getEncoded());
        BundleHelper.putValue(key, LongKeys.secondKey, RenbezaKeyTypes.PASSWORD.name());
        BundleHelper.putValue(key, LongKeys.firstKey, account.key + "/" + RenbezaKeyTypes.PASSWORD.name());
        BundleHelper.putValue(key, LongKeys.longKey, account.passwordKeyExpires);
        return key;
    }

    /**
     * Whether the POS's answer to the credentials step holds a username and a password that are not
     * empty; a password encrypted with the account's key (named by it) is decrypted first. There is
     * no account database: any other username and password log in.
     */
    private static boolean credentials(SandboxState.Account account, PersistableBundle answer) {
        char[] username = (char[]) BundleHelper.getValue(answer, BooleanKeys.charsKey);
        int[] password = (int[]) BundleHelper.getValue(answer, BooleanKeys.intsKey);
        if (username == null || username.length == 0 || password == null) {
            return false;
        }
        if (BundleHelper.getValue(answer, LongKeys.firstKey) == null) {
            return password.length > 0;
        }
        byte[] sealed = new byte[password.length];
        for (int i = 0; i < password.length; i++) {
            sealed[i] = (byte) password[i];
        }
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(ClientUtil.RENBEZA_KEY_TRANSFORMATION);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, account.passwordKey().getPrivate());
            return cipher.doFinal(sealed).length > 0;
        } catch (java.security.GeneralSecurityException e) {
            return false;
        }
    }

    /** The transaction actions (keys.MessageIds), on the ledger. */
    private Answer transaction(Request request, SandboxState.Session session, RequestInfo info) {
        boolean purchase = request.is(MessageIds.PAYMENT);
        boolean loyalty = request.is(MessageIds.LOYALTY);
        boolean refund = request.is(MessageIds.REFUND);
        boolean cancellation = request.is(MessageIds.CANCELLATION);
        boolean pending = request.is(MessageIds.PROCESS_PENDING);
        boolean one = request.is(MessageIds.GET_TRANSACTION);
        boolean all = request.is(MessageIds.GET_TRANSACTIONS);
        boolean batches = request.is(MessageIds.GET_BATCHES);
        boolean receipt = request.is(MessageIds.GET_RECEIPT);
        if (!(purchase || loyalty || refund || cancellation || pending || one || all || batches || receipt)) {
            return null;
        }
        TransactionCodec codec = service.codec;
        if (codec == null) {
            return Answer.failure(470, null, "no transaction payload codec: " + request.key);
        }
        String account = session.account.key;
        PersistableBundle payload = request.payload();
        PersistableBundle reply = new PersistableBundle();
        try {
            if (loyalty && request.answer == null) {
                // the card's loyalty token goes to the client first, which answers with the amount
                codec.writeLoyaltyToken(UUID.nameUUIDFromBytes((Ledger.CARD_AID + info.id).getBytes()).toString(), reply);
                return step(Answer.payload(reply), MessageIds.LOYALTY_TOKEN);
            }
            if (loyalty) {
                payload.putAll(request.answer);
            }
            if (purchase || loyalty) {
                codec.writeTransaction(ledger.purchase(account, info.id, at(codec.readOrder(payload, loyalty), session)), reply);
            } else if (refund) {
                codec.writeTransaction(ledger.refund(account, info.id, at(codec.readOrder(payload, false), session)), reply);
            } else if (cancellation) {
                codec.writeTransaction(ledger.cancel(account, codec.readRequestId(payload), System.currentTimeMillis()), reply);
            } else if (pending) {
                codec.writeTransaction(ledger.processPending(account, codec.readRequestId(payload)), reply);
            } else if (one) {
                Ledger.Entry entry = ledger.find(account, codec.readRequestId(payload));
                codec.writeTransaction(entry, reply);
                // the receipt with it, when the request's receipt option asks for it
                PersistableBundle options = request.part(TransactionSections.request);
                if (options != null && Tier.LOCAL.name().equals(BundleHelper.getValue(options, PayloadKeys.RECEIPT))) {
                    codec.writeTransactionReceipt(entry, ledger.receipt(entry, storeName(session)), reply);
                }
            } else if (all) {
                List<Ledger.Entry> entries = ledger.list(account, codec.readBatchNumber(payload));
                // newest first, as the SDK's readers of the list take it
                java.util.Collections.reverse(entries);
                ChunkRange range = chunk(entries.size(), info);
                codec.writeTransactions(range == null ? entries : entries.subList(range.start, range.end), reply);
                putRange(reply, range);
            } else if (batches) {
                codec.writeBatches(ledger.batches(account), reply);
            } else {
                Ledger.Entry entry = ledger.find(account, codec.readRequestId(payload));
                codec.writeReceipt(entry, ledger.receipt(entry, storeName(session)), reply);
            }
        } catch (Ledger.Refusal refusal) {
            return refusal.unknown ? Answer.failure(320, null, refusal.getMessage())
                    : Answer.failure(510, 409, refusal.getMessage());
        }
        return Answer.payload(reply);
    }

    /** An order taken at the account's linked store, on its terminal. */
    private static Ledger.Order at(Ledger.Order order, SandboxState.Session session) {
        order.store = session.account.linked;
        return order;
    }

    /** The name a receipt is headed with: the linked store's, or the merchant's. */
    private static String storeName(SandboxState.Session session) {
        SandboxState.Store store = session.account.linked;
        return store != null ? store.name : session.account.merchant;
    }

    private SandboxState.Account account(Request request) {
        PersistableBundle integrator = request.part(TransactionSections.integrator);
        if (integrator == null) {
            return null;
        }
        String id = (String) BundleHelper.getValue(integrator, IntegratorKeys.id);
        if (id == null) {
            return null;
        }
        return state.account(id, (String) BundleHelper.getValue(integrator, IntegratorKeys.merchant),
                (String) BundleHelper.getValue(integrator, IntegratorKeys.environment));
    }

    /** A store as the SDK reads one (BundleHelper.readTransaction, on keys.MerchantKeys). */
    private static PersistableBundle store(SandboxState.Store store) {
        PersistableBundle bundle = new PersistableBundle();
        BundleHelper.putValue(bundle, MerchantKeys.ID, String.valueOf(store.id));
        BundleHelper.putValue(bundle, MerchantKeys.NAME, store.name);
        BundleHelper.putValue(bundle, MerchantKeys.ALIAS, store.acquirerStoreId);
        BundleHelper.putValue(bundle, MerchantKeys.ADDRESS, store.address);
        BundleHelper.putValue(bundle, MerchantKeys.CITY, store.city);
        BundleHelper.putValue(bundle, MerchantKeys.POSTAL_CODE, store.zip);
        BundleHelper.putValue(bundle, MerchantKeys.COUNTRY, store.country);
        return bundle;
    }

    /**
     * A list as the SDK reads one: the items under "0-", "1-"... and their count under "s"; when
     * the request asks for a chunk (its range), or the list is longer than one reply carries, only
     * that chunk, with the range that it covers.
     */
    private PersistableBundle list(List<PersistableBundle> items, RequestInfo info) {
        ChunkRange range = chunk(items.size(), info);
        List<PersistableBundle> chunk = range == null ? items : items.subList(range.start, range.end);
        PersistableBundle bundle = new PersistableBundle();
        for (int i = 0; i < chunk.size(); i++) {
            BundleHelper.putAny(i + "-", chunk.get(i), bundle);
        }
        BundleHelper.putAny("s", chunk.size(), bundle);
        putRange(bundle, range);
        return bundle;
    }

    /**
     * The chunk that the request's range asks for, of a list of size items, of at most
     * service.chunkLimit items; null for the whole list when none is asked for and it fits one reply.
     */
    private ChunkRange chunk(int size, RequestInfo info) {
        ChunkRange asked = info == null ? null : info.range;
        if (asked == null && size <= service.chunkLimit) {
            return null;
        }
        int start = asked == null ? 0 : Math.min(asked.start, size);
        int end = asked != null && asked.explicitEnd != null ? Math.max(start, Math.min(asked.explicitEnd, size)) : size;
        end = Math.min(end, start + service.chunkLimit);
        return asked == null ? new ChunkRange(0, start, end, false, end >= size, 0, true)
                : new ChunkRange(asked.chunk, start, end, false, end >= size, asked.rank, asked.forward);
    }

    private static void putRange(PersistableBundle bundle, ChunkRange range) {
        if (range != null) {
            bundle.putAll(BundleHelper.toBundle(range));
        }
    }

    /** What the service runs with, for its client's account. */
    private String[] runtime(SandboxState.Account account) {
        return new String[]{
                "package: " + SandboxApp.PACKAGE,
                "version: " + SandboxApp.VERSION_NAME,
                "sessions: " + state.sessionCount(),
                "accounts: " + state.accountCount(),
                "transactions: " + ledger.size(),
                "integrator: " + account.integratorId,
                "merchant: " + account.merchant,
                "environment: " + account.environment,
                "authenticated: " + account.authenticated,
                "store: " + (account.linked != null ? account.linked.name : "none"),
                "offloaded log lines: " + account.offloaded.size(),
        };
    }

    /** Opens the app's launcher screen; false when it has none. */
    private boolean launch() {
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(SandboxApp.PACKAGE);
        if (launch == null) {
            return false;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Handler(Looper.getMainLooper()).post(() -> service.startActivity(launch));
        return true;
    }

    /** The privileges that the account holds: login, and after it what the service serves. */
    private static String[] privileges(SandboxState.Account account) {
        if (!account.authenticated) {
            return new String[]{Privileges.LOGIN.name()};
        }
        return new String[]{Privileges.LOGIN.name(), Privileges.CONFIG.name(), Privileges.CONFIG_ADMIN.name(),
                Privileges.CONFIG_ADMIN_REMOTE.name(),
                Privileges.GET_TRANSACTIONS.name(), Privileges.PURCHASE.name(), Privileges.REFUND.name(),
                Privileges.CANCELLATION.name()};
    }

    private PersistableBundle capabilities(SandboxState.Account account) {
        PersistableBundle bundle = new PersistableBundle();
        BundleHelper.putValue(bundle, CapabilityKeys.newDevice, !account.authenticated && account.linked == null);
        BundleHelper.putValue(bundle, CapabilityKeys.authenticated, account.authenticated);
        BundleHelper.putValue(bundle, CapabilityKeys.privileges, privileges(account));
        BundleHelper.putValue(bundle, CapabilityKeys.terminalId, account.terminalId());
        BundleHelper.putValue(bundle, CapabilityKeys.store, account.linked == null ? null : store(account.linked));
        TreeSet<String> currencies = new TreeSet<>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            currencies.add(currency.getCurrencyCode());
        }
        BundleHelper.putValue(bundle, CapabilityKeys.currencies, currencies.toArray(new String[0]));
        BundleHelper.putValue(bundle, CapabilityKeys.cancellationInterval, ledger.cancellationInterval);
        return bundle;
    }

    /**
     * The service's descriptor: it speaks the version of the SDK that talks to it (the request's
     * descriptor), under its own name.
     */
    private static PersistableBundle descriptor(Request request) {
        PersistableBundle sent = request.part(TransactionSections.descriptor);
        if (sent == null) {
            return null;
        }
        PersistableBundle bundle = new PersistableBundle();
        for (BundleKey key : new BundleKey[]{DescriptorKeys.major, DescriptorKeys.minor, DescriptorKeys.suffix,
                DescriptorKeys.revision, DescriptorKeys.sdkName, DescriptorKeys.sdkVersion}) {
            BundleHelper.putValue(bundle, key, BundleHelper.getValue(sent, key));
        }
        BundleHelper.putValue(bundle, DescriptorKeys.appId, SandboxApp.PACKAGE);
        BundleHelper.putValue(bundle, DescriptorKeys.appName, SandboxApp.LABEL);
        BundleHelper.putValue(bundle, DescriptorKeys.appVersion, SandboxApp.VERSION_NAME);
        return bundle;
    }

    /** A request info under the PayloadKeys, as the SDK writes one. */
    private static PersistableBundle request(RequestInfo info) {
        PersistableBundle bundle = new PersistableBundle();
        if (info != null) {
            BundleHelper.putValue(bundle, PayloadKeys.REQUEST_ID, info.id);
            BundleHelper.putValue(bundle, PayloadKeys.MESSAGE_KEY,
                    info.messageKey != null ? info.messageKey.major << 8 | info.messageKey.minor : null);
            BundleHelper.putValue(bundle, PayloadKeys.POS_TYPE, info.posType);
            BundleHelper.putValue(bundle, PayloadKeys.SESSION_ID, info.sessionId);
            BundleHelper.putValue(bundle, PayloadKeys.TIMESTAMP, info.timestamp);
            BundleHelper.putValue(bundle, PayloadKeys.RANGE, BundleHelper.toBundle(info.range));
            BundleHelper.putValue(bundle, PayloadKeys.EXPIRY, info.expiry);
            BundleHelper.putValue(bundle, PayloadKeys.PRIORITY, info.priority);
        }
        return bundle;
    }

    /**
     * The reply: the request's key and version, its offset negated (inclusive), the service's
     * messenger as replyTo, and the sections.
     */
    private void reply(Message message, Request request, Answer answer) {
        long now = System.currentTimeMillis();
        PersistableBundle transaction = new PersistableBundle();
        BundleHelper.putValue(transaction, TransactionSections.descriptor, descriptor(request));
        PersistableBundle time = new PersistableBundle();
        BundleHelper.putValue(time, ErrorKeys.source, "device");
        BundleHelper.putValue(time, ErrorKeys.time, now);
        BundleHelper.putValue(time, ErrorKeys.reference, now);
        BundleHelper.putValue(transaction, TransactionSections.time, time);
        if (answer.failure != null && answer.info != null) {
            BundleHelper.putValue(answer.failure, BundleKeys2.REQUEST, request(answer.info));
        }
        PersistableBundle body = request(answer.info);
        BundleHelper.putValue(body, PayloadKeys.status, answer.failure == null ? "SUCCEEDED" : "FAILED");
        BundleHelper.putValue(body, PayloadKeys.hasCapabilities, answer.account != null);
        BundleHelper.putValue(transaction, TransactionSections.request, body);
        if (answer.account != null) {
            BundleHelper.putValue(transaction, TransactionSections.capabilities, capabilities(answer.account));
        }
        Bundle data = new Bundle();
        data.putParcelable(MessageKeys.transaction.name, transaction);
        if (answer.failure != null) {
            data.putParcelable(MessageKeys.failure.name, answer.failure);
        }
        if (answer.payload != null && !answer.payload.isEmpty()) {
            data.putParcelable(MessageKeys.payload.name, answer.payload);
        }
        Message out = Message.obtain();
        out.what = answer.key == null ? message.what : answer.key.major << 8 | answer.key.minor;
        out.arg1 = message.arg1;
        out.arg2 = answer.offset == 0 ? -message.arg2 : answer.offset;
        out.setData(data);
        out.replyTo = service.messenger();
        try {
            message.replyTo.send(out);
        } catch (RemoteException e) {
            Log.w(TAG, "client gone: " + request.key, e);
        }
    }
}
