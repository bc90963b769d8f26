// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), a device-side host that can't be
// had here: how it reads the arguments of the SDK's transaction actions from their payload section
// and writes the transactions, batches and receipts it answers with. These are the entries that the
// SDK's transaction marshaller (the BundleFactory of RenbezaTransactionManager's sessions) writes and
// reads (keys.TransactionKeys, app.transaction.CsvWriter); BundleTransactionCodec is the one in use.
package io.renbeza.sandbox;

import android.os.PersistableBundle;

import java.util.List;

public interface TransactionCodec {

    /** The amount, currency and reference of a payment, loyalty payment or refund. */
    Ledger.Order readOrder(PersistableBundle payload, boolean loyalty);

    /** The request id that a cancellation, transaction or receipt query, or process pending names. */
    String readRequestId(PersistableBundle payload);

    /** The batch number that a transactions query names, or null for all. */
    String readBatchNumber(PersistableBundle payload);

    void writeTransaction(Ledger.Entry entry, PersistableBundle payload);

    /** The loyalty token of the card read for a loyalty payment, as the SDK reads one (CsvWriter.readLoyaltyToken). */
    void writeLoyaltyToken(String token, PersistableBundle payload);

    /** The items of a list (of transactions or batches) into the payload, as the SDK reads a list. */
    void writeTransactions(List<Ledger.Entry> entries, PersistableBundle payload);

    void writeBatches(List<Ledger.Batch> batches, PersistableBundle payload);

    void writeReceipt(Ledger.Entry entry, List<String> lines, PersistableBundle payload);

    /** A receipt as writeReceipt writes it, into a transaction that was asked for with its receipt. */
    void writeTransactionReceipt(Ledger.Entry entry, List<String> lines, PersistableBundle payload);
}
