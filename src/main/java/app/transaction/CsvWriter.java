package app.transaction;

import android.os.PersistableBundle;

import app.bundle.BundleHelper;
import app.dispatch.CurrencyFormatter;
import app.dispatch.Field;
import app.dispatch.FieldMap;
import app.dispatch2.ActionRunner;
import app.dispatch2.FailureImpl;
import app.dispatch2.RenbezaClient;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestOptionsImpl;
import app.ipc.BundleException;
import app.ipc.ChunkBatch;
import app.ipc.ChunkRange;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import app.ipc.Version;
import app.model.AcquirerImpl;
import app.model.AidImpl;
import app.model.BatchImpl;
import app.model.CardTokenImpl;
import app.model.LoyaltyTokenImpl;
import app.model.ReceiptImpl;
import app.model.ReceiptTokenImpl;
import app.model.StoreImpl;
import app.model.TransactionRecord;
import app.transaction2.BundleFactory;
import client.internal.ClientSupport;
import factory.ClientFactory;
import format.Formatter2;
import io.renbeza.client.Action;
import io.renbeza.client.Entity;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.TransactionCvms;
import io.renbeza.client.domain.TransactionStates;
import io.renbeza.client.domain.TransactionTypes;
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
import keys.DefaultPresets;
import keys.MessageIds;
import keys.PayloadKeys;
import keys.PriorityPresets;
import keys.ProviderKeys;
import keys.SchemeKeys;
import keys.SharedKeys;
import keys.TransactionKeys;
import keys.TransactionSections;
import keys.VersionKeys;
import logging.ExtendedLogger;
import parsing.EnumParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Reflection;

/**
 * The marshaller of the transaction actions (the BundleFactory of the transaction manager's
 * sessions): it writes the arguments of a payment, refund, cancellation or lookup into the request
 * payload, and reads the transaction, transaction list, batch list, receipt or loyalty token that
 * answers it. The entries are the keys.TransactionKeys; result and failure messages carry their
 * value under SharedKeys.anyKey as for the config actions.
 */
public final class CsvWriter implements BundleFactory {
    public final RenbezaClient client;
    public final ExtendedLogger log;

    public CsvWriter(RenbezaClient client, ExtendedLogger log) {
        this.client = client;
        this.log = log;
    }

    @Override
    public RenbezaClient getClient() {
        return client;
    }

    @Override
    public ExtendedLogger getLog() {
        return log;
    }

    /**
     * The transaction section as for every message, with the receipt option of a transaction
     * request in its request section (LOCAL: the receipt comes with the transaction).
     */
    @Override
    public PersistableBundle buildRequestBundle(String sessionId, RequestInfo req, RequestImpl request,
            RequestOptionsImpl opt, int status, PersistableBundle target, Version version) {
        BundleFactory.super.buildRequestBundle(sessionId, req, request, opt, status, target, version);
        if (opt instanceof TransactionOptions) {
            PersistableBundle section = (PersistableBundle) BundleHelper.getValue(target, TransactionSections.request);
            BundleHelper.putValue(section, PayloadKeys.RECEIPT, ((TransactionOptions) opt).getReceipt().name());
        }
        return target;
    }

    /**
     * The arguments of the action, or for a step of it (the amount of a loyalty payment, a result
     * or failure message) the answer that the app gave.
     */
    @Override
    public PersistableBundle buildPayload(MessageKey header, ActionRunner runner, Object payload, Version version) {
        PersistableBundle bundle = new PersistableBundle();
        if (MessageIds.LOYALTY_TOKEN.equals(header)) {
            // The amount that the app answered for the loyalty token.
            putAmount(bundle, payload instanceof Amount ? (Amount) payload : null);
            return bundle;
        }
        if (PriorityPresets.resultMessage.equals(header) || PriorityPresets.failureMessage.equals(header)) {
            BundleHelper.putValue(bundle, SharedKeys.anyKey, payload == null ? Boolean.FALSE : payload);
            return bundle;
        }
        if (header.major == DefaultPresets.requestIdKey.major) {
            // The request-id exchange (its minor is the dispatch limit): the bound key, as the
            // config marshaller writes it.
            if (payload instanceof MessageKey) {
                BundleHelper.putValue(bundle, VersionKeys.majorKey, ((MessageKey) payload).major);
                BundleHelper.putValue(bundle, VersionKeys.minorKey, ((MessageKey) payload).minor);
            }
            return bundle;
        }
        TransactionAction action = (TransactionAction) runner.action;
        if (action instanceof LoyaltyTransaction) {
            LoyaltyTransaction loyalty = (LoyaltyTransaction) action;
            putAmount(bundle, loyalty.getAmount());
            putPurchase(bundle, loyalty.getScheme(), loyalty.getPosReferenceNumber(), loyalty.getStoreCard(), loyalty.getSurcharge());
        } else if (action instanceof PaymentTransaction) {
            PaymentTransaction payment = (PaymentTransaction) action;
            // A payment without an amount (a late amount) sends none.
            putAmount(bundle, payment.getAmount());
            putPurchase(bundle, payment.getScheme(), payment.getPosReferenceNumber(), payment.getStoreCard(), payment.getSurcharge());
        } else if (action instanceof RefundTransaction) {
            RefundTransaction refund = (RefundTransaction) action;
            putAmount(bundle, refund.getAmount());
            putPurchase(bundle, refund.getScheme(), refund.getPosReferenceNumber(), null, null);
        } else if (action instanceof CancellationTransaction) {
            // The runner holds the request to cancel: the action's id, or that of the latest
            // request, or the failure that there is none.
            Object target = runner.arguments[0];
            if (target instanceof FailureImpl) {
                throw ClientSupport.raise((FailureImpl) target);
            }
            BundleHelper.putValue(bundle, TransactionKeys.REQUEST_ID, target);
        } else if (action instanceof GetTransaction) {
            BundleHelper.putValue(bundle, TransactionKeys.REQUEST_ID, ((GetTransaction) action).getRequestId());
        } else if (action instanceof GetReceipt) {
            BundleHelper.putValue(bundle, TransactionKeys.REQUEST_ID, ((GetReceipt) action).getRequestId());
        } else if (action instanceof ProcessPendingTransaction) {
            // No id: the first pending transaction.
            BundleHelper.putValue(bundle, TransactionKeys.REQUEST_ID, ((ProcessPendingTransaction) action).getRequestId());
        } else if (action instanceof GetTransactions) {
            GetTransactions query = (GetTransactions) action;
            BundleHelper.putValue(bundle, TransactionKeys.BATCH_NUMBER, query.getBatchNumber());
            Tier origin = query.getOrigin();
            BundleHelper.putValue(bundle, TransactionKeys.ORIGIN, origin != null ? origin.name() : null);
            Entity entity = query.getEntity();
            BundleHelper.putValue(bundle, TransactionKeys.ENTITY, entity != null ? entity.name() : null);
        } else if (!(action instanceof GetBatches)) {
            String message = "!marshall: " + action + " (" + Reflection.getOrCreateKotlinClass(action.getClass()).getSimpleName() + ")";
            throw ClientSupport.raise(new FailureImpl(null, null, null, 310, (Integer) 100, 0, null, message, null, 3535));
        }
        return bundle;
    }

    /**
     * The answer to the action: a transaction for a payment, refund, cancellation, lookup or
     * pending transaction, a list for the transactions and batches queries (a ChunkBatch when it
     * is one chunk of a longer list), a receipt, or the loyalty token of a loyalty payment's step.
     * A reply without a transaction gives null.
     */
    @Override
    public Object createRequest(MessageKey header, RequestInfo requestInfo, Action action, PersistableBundle payload,
            FailureImpl failure, PersistableBundle posData, Version version) {
        if (PriorityPresets.resultMessage.equals(header)) {
            // A failure wins over any value.
            if (failure != null) {
                return failure;
            }
            return payload != null ? BundleHelper.getValue(payload, SharedKeys.anyKey) : null;
        }
        if (PriorityPresets.failureMessage.equals(header) && failure != null) {
            return failure;
        }
        if (MessageIds.LOYALTY_TOKEN.equals(header)) {
            return readLoyaltyToken(payload, version);
        }
        if (header.major == DefaultPresets.PROGRESS.major) {
            // A processing update of the payment app: its text.
            return payload != null ? BundleHelper.getValue(payload, SharedKeys.anyKey) : null;
        }
        if (header.major == DefaultPresets.requestIdKey.major) {
            // The request id that the app issued.
            return payload != null ? BundleHelper.getValue(payload, PayloadKeys.descriptorKey) : null;
        }
        if (action instanceof GetTransactions) {
            return readList(payload, version, posData, false);
        }
        if (action instanceof GetBatches) {
            return readList(payload, version, null, true);
        }
        if (action instanceof GetReceipt) {
            return readReceipt(payload, version, posData);
        }
        if (action instanceof TransactionAction) {
            return readTransaction(payload, version, posData);
        }
        String message = "!unmarshall: " + action + " (" + (action != null ? action.getClass().getSimpleName() : null) + ")";
        throw ClientSupport.raise(new FailureImpl(null, null, null, 310, (Integer) 100, 0, null, message, null, 3535));
    }

    private static void putAmount(PersistableBundle bundle, Amount amount) {
        if (amount != null) {
            BundleHelper.putValue(bundle, TransactionKeys.AMOUNT, amount.getMinor());
            BundleHelper.putValue(bundle, TransactionKeys.CURRENCY, amount.getCurrency().getCurrencyCode());
        }
    }

    private static void putPurchase(PersistableBundle bundle, Scheme scheme, String posReference, StoreCard storeCard, Boolean surcharge) {
        BundleHelper.putValue(bundle, TransactionKeys.SCHEME, schemeBundle(scheme));
        BundleHelper.putValue(bundle, TransactionKeys.POS_REFERENCE, posReference);
        BundleHelper.putValue(bundle, TransactionKeys.STORE_CARD, storeCard != null ? storeCard.name() : null);
        BundleHelper.putValue(bundle, TransactionKeys.SURCHARGE, surcharge);
    }

    // A scheme as BundleHelper.readScheme reads it; none gives no bundle.
    private static PersistableBundle schemeBundle(Scheme scheme) {
        if (scheme == null) {
            return null;
        }
        PersistableBundle bundle = new PersistableBundle();
        BundleHelper.putValue(bundle, SchemeKeys.ID, scheme.getId());
        BundleHelper.putValue(bundle, SchemeKeys.NAME, scheme.getName());
        return bundle;
    }

    private static PersistableBundle nested(PersistableBundle bundle, keys.BundleKey key) {
        return (PersistableBundle) BundleHelper.getOptional(bundle, key);
    }

    // An amount and its currency; either missing gives null.
    private static Amount readAmount(PersistableBundle bundle) {
        Long minor = (Long) BundleHelper.getOptional(bundle, TransactionKeys.AMOUNT);
        String currency = (String) BundleHelper.getOptional(bundle, TransactionKeys.CURRENCY);
        if (minor == null || currency == null) {
            return null;
        }
        return new Amount(minor, currency);
    }

    private static Enum readEnum(PersistableBundle bundle, keys.BundleKey key, Class type) {
        return (Enum) EnumParser.INSTANCE.parse(type, (String) BundleHelper.getOptional(bundle, key));
    }

    /**
     * A transaction; its id, request id, type and state are required (a reply that lacks them
     * fails with a BundleException), the rest is optional (the receipt: when asked for with it).
     */
    public TransactionRecord readTransaction(PersistableBundle bundle, Version version, PersistableBundle posData) {
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }
        try {
            String id = (String) BundleHelper.getRequired(bundle, TransactionKeys.ID, version);
            String requestId = (String) BundleHelper.getRequired(bundle, TransactionKeys.REQUEST_ID, version);
            TransactionTypes type = (TransactionTypes) readEnum(bundle, TransactionKeys.TYPE, TransactionTypes.class);
            TransactionStates state = (TransactionStates) readEnum(bundle, TransactionKeys.STATE, TransactionStates.class);
            if (id == null || requestId == null || type == null || state == null) {
                throw new BundleException(version, bundle, null);
            }
            Entity entity = (Entity) readEnum(bundle, TransactionKeys.ENTITY, Entity.class);
            String processor = (String) BundleHelper.getOptional(bundle, TransactionKeys.PROCESSOR);
            AcquirerImpl acquirer = BundleHelper.readAcquirer(nested(bundle, TransactionKeys.ACQUIRER), processor, version);
            StoreImpl store = BundleHelper.readTransaction(nested(bundle, TransactionKeys.STORE), version);
            Long storeId = (Long) BundleHelper.getOptional(bundle, TransactionKeys.STORE_ID);
            String acquirerStoreId = (String) BundleHelper.getOptional(bundle, TransactionKeys.ACQUIRER_STORE_ID);
            Long date = (Long) BundleHelper.getOptional(bundle, TransactionKeys.DATE);
            Scheme scheme = BundleHelper.readScheme(nested(bundle, TransactionKeys.SCHEME), version);
            return new TransactionRecord(id, entity != null ? entity : Entity.POS, acquirer, requestId,
                    (String) BundleHelper.getOptional(bundle, TransactionKeys.POS_REFERENCE),
                    (String) BundleHelper.getOptional(bundle, TransactionKeys.TERMINAL_ID),
                    (String) BundleHelper.getOptional(bundle, TransactionKeys.BATCH_NUMBER),
                    BatchType.of((String) BundleHelper.getOptional(bundle, TransactionKeys.BATCH_TYPE)),
                    (String) BundleHelper.getOptional(bundle, TransactionKeys.AUDIT_NUMBER),
                    // The store's own id and acquirer store id stand in for missing ones.
                    storeId != null ? storeId : store != null ? store.id : 0L,
                    acquirerStoreId != null ? acquirerStoreId : store != null ? store.acquirerStoreId : null,
                    store,
                    BundleHelper.toAid(nested(bundle, TransactionKeys.AID), version),
                    (String) BundleHelper.getOptional(bundle, TransactionKeys.PARTIAL_PAN),
                    (String) BundleHelper.getOptional(bundle, TransactionKeys.PAR),
                    date != null ? date : 0L,
                    readCardToken(nested(bundle, TransactionKeys.CARD_TOKEN), version),
                    (Boolean) BundleHelper.getOptional(bundle, TransactionKeys.CARD_STORED),
                    readLoyaltyToken(nested(bundle, TransactionKeys.LOYALTY_TOKEN), version),
                    readReceiptToken(nested(bundle, TransactionKeys.RECEIPT_TOKEN), version),
                    scheme, type, state, readAmount(bundle),
                    (Long) BundleHelper.getOptional(bundle, TransactionKeys.SURCHARGE_AMOUNT),
                    (TransactionCvms) readEnum(bundle, TransactionKeys.CVM, TransactionCvms.class),
                    readReceipt(nested(bundle, TransactionKeys.RECEIPT), version, posData), posData,
                    BundleHelper.readLocale(nested(bundle, TransactionKeys.ERROR), version));
        } catch (BundleException e) {
            throw e;
        } catch (Throwable e) {
            throw new BundleException(version, bundle, e);
        }
    }

    private static CardTokenImpl readCardToken(PersistableBundle bundle, Version version) {
        String token = bundle != null ? (String) BundleHelper.getOptional(bundle, TransactionKeys.TOKEN) : null;
        if (token == null) {
            return null;
        }
        return new CardTokenImpl(token, BundleHelper.readMerchant(nested(bundle, TransactionKeys.PROVIDER), version));
    }

    private static ReceiptTokenImpl readReceiptToken(PersistableBundle bundle, Version version) {
        String token = bundle != null ? (String) BundleHelper.getOptional(bundle, TransactionKeys.TOKEN) : null;
        if (token == null) {
            return null;
        }
        return new ReceiptTokenImpl(token, BundleHelper.readScheme(nested(bundle, TransactionKeys.SCHEME), version));
    }

    /** A loyalty token: the token, and its card's scheme, partial PAN and AID. */
    public static LoyaltyTokenImpl readLoyaltyToken(PersistableBundle bundle, Version version) {
        String token = bundle != null ? (String) BundleHelper.getOptional(bundle, TransactionKeys.TOKEN) : null;
        if (token == null) {
            return null;
        }
        return new LoyaltyTokenImpl(token, BundleHelper.readScheme(nested(bundle, TransactionKeys.SCHEME), version),
                (String) BundleHelper.getOptional(bundle, TransactionKeys.PARTIAL_PAN),
                BundleHelper.toAid(nested(bundle, TransactionKeys.AID), version));
    }

    /** A batch: its number and type, when it was opened, and its total. */
    public static BatchImpl readBatch(PersistableBundle bundle, Version version) {
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }
        String number = (String) BundleHelper.getRequired(bundle, TransactionKeys.BATCH_NUMBER, version);
        if (number == null) {
            throw new BundleException(version, bundle, null);
        }
        Amount total = readAmount(bundle);
        Long date = (Long) BundleHelper.getOptional(bundle, TransactionKeys.DATE);
        return new BatchImpl(number, BatchType.of((String) BundleHelper.getOptional(bundle, TransactionKeys.BATCH_TYPE)),
                date != null ? date : 0L, total != null ? total.getCurrency() : null, total);
    }

    /**
     * The items of a list (transactions, or batches) under "0-", "1-"...; items that do not read
     * are left out. With a chunk range the list is that chunk (a ChunkBatch).
     */
    public List readList(PersistableBundle bundle, Version version, PersistableBundle posData, boolean batches) {
        ArrayList items = new ArrayList();
        if (bundle == null) {
            return items;
        }
        Integer count = (Integer) BundleHelper.getOptional(bundle, TransactionKeys.COUNT);
        int size = count != null ? count : bundle.size();
        for (int index = 0; index < size; index++) {
            PersistableBundle item = BundleHelper.getIndexed(bundle, index);
            try {
                Object value = batches ? readBatch(item, version) : readTransaction(item, version, posData);
                if (value != null) {
                    items.add(value);
                }
            } catch (Throwable e) {
                if (log != null) {
                    log.logFull(6, e, "Unreadable list item %d: %s", index, item);
                }
            }
        }
        ChunkRange range = BundleHelper.readRange(bundle);
        return range != null ? new ChunkBatch(items, range) : items;
    }

    /**
     * A receipt: its template (in the receipt template language) laid out with its fields, in its
     * locale, and the request, store, acquirer, scheme and token that it belongs to.
     */
    public ReceiptImpl readReceipt(PersistableBundle bundle, Version version, PersistableBundle posData) {
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }
        try {
            String requestId = (String) BundleHelper.getRequired(bundle, TransactionKeys.REQUEST_ID, version);
            String templateText = (String) BundleHelper.getRequired(bundle, TransactionKeys.TEMPLATE, version);
            if (requestId == null || templateText == null) {
                throw new BundleException(version, bundle, null);
            }
            String tag = (String) BundleHelper.getOptional(bundle, TransactionKeys.LOCALE);
            Locale locale = tag != null ? Locale.forLanguageTag(tag) : Locale.getDefault();
            LinkedHashMap fields = new LinkedHashMap();
            PersistableBundle fieldBundle = nested(bundle, TransactionKeys.FIELDS);
            if (fieldBundle != null) {
                for (String name : fieldBundle.keySet()) {
                    Object value = fieldBundle.get(name);
                    fields.put(name, new Field(name, value != null ? value.toString() : null));
                }
            }
            Entity entity = (Entity) readEnum(bundle, TransactionKeys.ENTITY, Entity.class);
            Integer rows = (Integer) BundleHelper.getOptional(bundle, TransactionKeys.ROWS);
            Integer minWidth = (Integer) BundleHelper.getOptional(bundle, TransactionKeys.MIN_WIDTH);
            String processor = (String) BundleHelper.getOptional(bundle, TransactionKeys.PROCESSOR);
            return new ReceiptImpl(requestId, entity != null ? entity : Entity.POS,
                    (String) BundleHelper.getOptional(bundle, TransactionKeys.TEMPLATE_ID),
                    ClientFactory.CLIENT_HOLDER.parse(templateText, locale),
                    new FieldMap(new CurrencyFormatter(locale), null, fields),
                    rows != null ? rows : 0, minWidth != null ? minWidth : 0,
                    BundleHelper.readAcquirer(nested(bundle, TransactionKeys.ACQUIRER), processor, version), locale,
                    BundleHelper.readTransaction(nested(bundle, TransactionKeys.STORE), version),
                    BundleHelper.readScheme(nested(bundle, TransactionKeys.SCHEME), version),
                    readReceiptToken(nested(bundle, TransactionKeys.RECEIPT_TOKEN), version), posData);
        } catch (BundleException e) {
            throw e;
        } catch (Throwable e) {
            throw new BundleException(version, bundle, e);
        }
    }

    @Override
    public String toString() {
        return Formatter2.format(this, new Object[]{"TransactionMarshaller"}, false);
    }
}
