// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), a device-side host that can't be
// had here: its TransactionCodec on the SDK's keys.TransactionKeys and app.bundle.BundleHelper, the
// entries that app.transaction.CsvWriter writes (the arguments) and reads (transactions, lists,
// batches, receipts). It needs the SDK on the class path; SandboxProtocol sets it on the service.
package io.renbeza.sandbox;

import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.bundle.BundleHelper;
import io.renbeza.client.Entity;
import keys.ProviderKeys;
import keys.TransactionKeys;

public final class BundleTransactionCodec implements TransactionCodec {

    @Override
    public Ledger.Order readOrder(PersistableBundle payload, boolean loyalty) {
        Long amount = (Long) BundleHelper.getValue(payload, TransactionKeys.AMOUNT);
        return new Ledger.Order(amount != null ? amount : 0L,
                (String) BundleHelper.getValue(payload, TransactionKeys.CURRENCY),
                (String) BundleHelper.getValue(payload, TransactionKeys.POS_REFERENCE), loyalty);
    }

    @Override
    public String readRequestId(PersistableBundle payload) {
        return (String) BundleHelper.getValue(payload, TransactionKeys.REQUEST_ID);
    }

    @Override
    public String readBatchNumber(PersistableBundle payload) {
        return (String) BundleHelper.getValue(payload, TransactionKeys.BATCH_NUMBER);
    }

    @Override
    public void writeTransaction(Ledger.Entry entry, PersistableBundle payload) {
        BundleHelper.putValue(payload, TransactionKeys.ID, entry.id);
        BundleHelper.putValue(payload, TransactionKeys.REQUEST_ID, entry.requestId != null ? entry.requestId : entry.id);
        BundleHelper.putValue(payload, TransactionKeys.ENTITY, Entity.POS.name());
        BundleHelper.putValue(payload, TransactionKeys.TYPE, entry.type.name());
        BundleHelper.putValue(payload, TransactionKeys.STATE, entry.state.name());
        putAmount(payload, entry.amount, entry.currency);
        BundleHelper.putValue(payload, TransactionKeys.DATE, entry.time);
        BundleHelper.putValue(payload, TransactionKeys.BATCH_NUMBER, entry.batch);
        BundleHelper.putValue(payload, TransactionKeys.POS_REFERENCE, entry.posReference);
        if (entry.store != null) {
            BundleHelper.putValue(payload, TransactionKeys.STORE_ID, entry.store.id);
            BundleHelper.putValue(payload, TransactionKeys.ACQUIRER_STORE_ID, entry.store.acquirerStoreId);
            BundleHelper.putValue(payload, TransactionKeys.TERMINAL_ID, entry.store.terminalId());
        }
        putAid(payload);
    }

    @Override
    public void writeLoyaltyToken(String token, PersistableBundle payload) {
        BundleHelper.putValue(payload, TransactionKeys.TOKEN, token);
        putAid(payload);
    }

    /** The AID of the stand-in's one test card. */
    private static void putAid(PersistableBundle payload) {
        PersistableBundle aid = new PersistableBundle();
        BundleHelper.putValue(aid, ProviderKeys.ID, Ledger.CARD_AID);
        BundleHelper.putValue(aid, ProviderKeys.NAME, Ledger.CARD_NAME);
        BundleHelper.putValue(payload, TransactionKeys.AID, aid);
    }

    @Override
    public void writeTransactions(List<Ledger.Entry> entries, PersistableBundle payload) {
        List<PersistableBundle> items = new ArrayList<>();
        for (Ledger.Entry entry : entries) {
            PersistableBundle item = new PersistableBundle();
            writeTransaction(entry, item);
            items.add(item);
        }
        putList(items, payload);
    }

    /** A batch item per currency that it has a total in (a batch without one: a single item). */
    @Override
    public void writeBatches(List<Ledger.Batch> batches, PersistableBundle payload) {
        List<PersistableBundle> items = new ArrayList<>();
        for (Ledger.Batch batch : batches) {
            if (batch.totals.isEmpty()) {
                items.add(batch(batch));
            }
            for (Map.Entry<String, Long> total : batch.totals.entrySet()) {
                PersistableBundle item = batch(batch);
                putAmount(item, total.getValue(), total.getKey());
                items.add(item);
            }
        }
        putList(items, payload);
    }

    /** The receipt's lines as a template of one field a line (no text to escape), with the fields. */
    @Override
    public void writeReceipt(Ledger.Entry entry, List<String> lines, PersistableBundle payload) {
        StringBuilder template = new StringBuilder();
        PersistableBundle fields = new PersistableBundle();
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            template.append("@{line").append(i).append("}\n");
            fields.putString("line" + i, lines.get(i));
            width = Math.max(width, lines.get(i).length());
        }
        BundleHelper.putValue(payload, TransactionKeys.REQUEST_ID, entry.requestId != null ? entry.requestId : entry.id);
        BundleHelper.putValue(payload, TransactionKeys.ENTITY, Entity.POS.name());
        BundleHelper.putValue(payload, TransactionKeys.TEMPLATE, template.toString());
        BundleHelper.putValue(payload, TransactionKeys.FIELDS, fields);
        BundleHelper.putValue(payload, TransactionKeys.ROWS, lines.size());
        BundleHelper.putValue(payload, TransactionKeys.MIN_WIDTH, width);
        BundleHelper.putValue(payload, TransactionKeys.LOCALE, "en-US");
    }

    @Override
    public void writeTransactionReceipt(Ledger.Entry entry, List<String> lines, PersistableBundle payload) {
        PersistableBundle receipt = new PersistableBundle();
        writeReceipt(entry, lines, receipt);
        BundleHelper.putValue(payload, TransactionKeys.RECEIPT, receipt);
    }

    private static PersistableBundle batch(Ledger.Batch batch) {
        PersistableBundle item = new PersistableBundle();
        BundleHelper.putValue(item, TransactionKeys.BATCH_NUMBER, batch.number);
        BundleHelper.putValue(item, TransactionKeys.DATE, batch.opened);
        return item;
    }

    /** An amount with its currency; an unknown currency (a declined order) is left out. */
    private static void putAmount(PersistableBundle bundle, long amount, String currency) {
        if (Ledger.currency(currency) != null) {
            BundleHelper.putValue(bundle, TransactionKeys.AMOUNT, amount);
            BundleHelper.putValue(bundle, TransactionKeys.CURRENCY, currency);
        }
    }

    /** Items under "0-", "1-"... and their count, as BundleHelper.getIndexed and CsvWriter read a list. */
    private static void putList(List<PersistableBundle> items, PersistableBundle payload) {
        for (int i = 0; i < items.size(); i++) {
            BundleHelper.putAny(i + "-", items.get(i), payload);
        }
        BundleHelper.putValue(payload, TransactionKeys.COUNT, items.size());
    }
}
