/*
 * Supplies the deferred values of a TransactionRecord, chosen by kind: 0 gives a Date from its
 * date read as epoch milliseconds, 1 gives the transaction as JSON through
 * ClientFactory.writeTransaction, and any other value gives the display string from
 * Formatter2.describe.
 */
package app.model;

import app.dispatch2.JsonWriter;
import app.dispatch2.OutputBuilder;
import factory.ClientFactory;
import format.Formatter2;

import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;

import java.util.Date;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TransactionLazy extends Lambda implements Function0 {

    // Selects which lazily computed value of the transaction is produced
    public final int kind;
    public final TransactionRecord transaction;

    public TransactionLazy(TransactionRecord transaction, int i) {
        super(0);
        this.kind = i;
        this.transaction = transaction;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return new Date(transaction.date);
            case 1:
                OutputType<String> type = OutputTypes.JSON;
                // Plain JSON type, independent of any locale.
                OutputBuilder builder = new JsonWriter(2, type);
                ClientFactory.writeTransaction(builder, transaction);
                return (String) builder.build();
            default:
                // Reads transaction.aid.aid and transaction.aid.name directly, so aid must be
                // non-null here; the receipt appears only as the marker "R" when present, or null
                // when absent, and its content is never included.
                return Formatter2.describe(transaction, "Transaction", new Object[]{transaction.requestId, transaction.terminalId, transaction.posReferenceNumber, transaction.batchNumber, transaction.batchType, transaction.auditNumber, transaction.acquirerStoreId, transaction.scheme, transaction.aid.aid, transaction.aid.name, transaction.date, transaction.type, transaction.amount, transaction.surcharge, transaction.state, transaction.cardToken, transaction.receipt == null ? null : "R"}, false);
        }
    }

}
