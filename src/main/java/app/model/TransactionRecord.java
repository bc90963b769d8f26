/*
 * Carries one payment transaction as a set of final fields and serves it through the Transaction
 * getters and several output formats. The constructor stores each argument and sets up three
 * deferred values. The text form and one JSON form are computed on first use and then reused. CSV,
 * bundle and non-cached JSON output are rebuilt on each call by handing this record to
 * ClientFactory.writeTransaction with a format-specific writer. Whether JSON may be cached depends
 * on immutable(), which holds only when no POS bundle is attached.
 */
package app.model;

import app.dispatch2.BundleOutput;
import app.dispatch2.CsvWriter;
import app.dispatch2.ErrorInfo;
import app.dispatch2.JsonWriter;
import app.dispatch2.OutputBuilder;
import app.dispatch2.ResultMapper;
import client.internal.ClientSupport;
import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import factory.ClientFactory;
import runtime.Objects2;
import format.Formatter2;

import android.os.PersistableBundle;

import io.renbeza.client.Entity;
import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.Acquirer;
import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.domain.CardToken;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.domain.Receipt;
import io.renbeza.client.domain.ReceiptToken;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;
import io.renbeza.client.domain.TransactionCvm;
import io.renbeza.client.domain.TransactionState;
import io.renbeza.client.domain.TransactionType;

import java.util.Objects;

/**
 * Implements ResultMapper so that it can write itself into an OutputBuilder through mapResult.
 */
public final class TransactionRecord implements Transaction, ResultMapper {
    public final String tag;
    public final Entity entity;
    /**
     * Concrete types are stored, but the getters return the interface types.
     */
    public final AcquirerImpl acquirer;
    public final String requestId;
    public final String posReferenceNumber;
    public final String terminalId;
    public final String batchNumber;
    public final BatchType batchType;
    public final String auditNumber;
    public final long storeId;
    public final String acquirerStoreId;
    public final StoreImpl store;
    public final AidImpl aid;
    public final String partialPan;
    public final String par;
    public final long date;
    public final CardTokenImpl cardToken;
    /**
     * Boxed, so null stays distinct from false, including in equals.
     */
    public final Boolean cardStored;
    public final LoyaltyTokenImpl loyaltyToken;
    public final ReceiptTokenImpl receiptToken;
    public final Scheme scheme;
    public final TransactionType type;
    public final TransactionState state;
    public final Amount amount;
    /**
     * Boxed, so a missing surcharge can be null rather than 0.
     */
    public final Long surcharge;
    public final TransactionCvm cvm;
    public final Receipt receipt;
    public final PersistableBundle posData;
    public final ErrorInfo context;
    /**
     * A deferred value from TransactionLazy index 0. PUBLICATION mode lets concurrent first
     * readers each compute it, but only one result is kept and returned to all of them.
     */
    public final Object lazyToken;
    /**
     * Copied from the entity at construction, so a null entity makes the constructor throw.
     */
    public final Tier origin;
    /**
     * The same bundle reference as posData, so both getters return one object.
     */
    public final PersistableBundle appData;
    /**
     * Deferred text built by TransactionLazy index 2; it backs both toString and STRING output.
     */
    public final Object lazyString;
    /**
     * Deferred JSON built by TransactionLazy index 1; it is used only for non-localised JSON when
     * immutable() holds.
     */
    public final Object lazyJson;

    @Override
    public final int compareTo(Transaction transaction) {
        // The sign of the date difference. For example, dates 1000 and 2500 give -1500 and so -1,
        // which orders the earlier record first.
        return Long.signum(this.date - transaction.getDate());
    }

    /**
     * The receipt argument is typed ReceiptImpl but is stored as the Receipt interface; origin and
     * appData are derived rather than passed in.
     */
    public TransactionRecord(String str, Entity entity, AcquirerImpl acquirerImpl, String str2, String str3, String str4, String str5, BatchType batchType, String str6, long j, String str7, StoreImpl storeImpl, AidImpl aidImpl, String str8, String str9, long j2, CardTokenImpl cardTokenImpl, Boolean bool, LoyaltyTokenImpl loyaltyTokenImpl, ReceiptTokenImpl receiptTokenImpl, Scheme scheme, TransactionType transactionType, TransactionState transactionState, Amount amount, Long l, TransactionCvm transactionCvm, ReceiptImpl receiptImpl, PersistableBundle persistableBundle, ErrorInfo errorInfo) {
        this.tag = str;
        this.entity = entity;
        this.acquirer = acquirerImpl;
        this.requestId = str2;
        this.posReferenceNumber = str3;
        this.terminalId = str4;
        this.batchNumber = str5;
        this.batchType = batchType;
        this.auditNumber = str6;
        this.storeId = j;
        this.acquirerStoreId = str7;
        this.store = storeImpl;
        this.aid = aidImpl;
        this.partialPan = str8;
        this.par = str9;
        this.date = j2;
        this.cardToken = cardTokenImpl;
        this.cardStored = bool;
        this.loyaltyToken = loyaltyTokenImpl;
        this.receiptToken = receiptTokenImpl;
        this.scheme = scheme;
        this.type = transactionType;
        this.state = transactionState;
        this.amount = amount;
        this.surcharge = l;
        this.cvm = transactionCvm;
        this.receipt = receiptImpl;
        this.posData = persistableBundle;
        this.context = errorInfo;
        // LazyKt.lazy stores the initializer and runs it on first getValue rather than here, even
        // though it captures this before origin and the later fields are set.
        this.lazyToken = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new TransactionLazy(this, 0));
        this.origin = entity.getTier();
        this.appData = persistableBundle;
        this.lazyString = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new TransactionLazy(this, 2));
        this.lazyJson = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new TransactionLazy(this, 1));
    }

    /**
     * Writes this record through ClientFactory.writeTransaction and returns the same builder for
     * chaining; num is not read.
     */
    @Override
    public final OutputBuilder mapResult(OutputBuilder outputBuilder, Integer num) {
        ClientFactory.writeTransaction(outputBuilder, this);
        return outputBuilder;
    }

    @Override
    public final boolean equals(Object obj) {
        // The type test comes first, so null yields false.
        if (!(obj instanceof TransactionRecord)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        TransactionRecord transactionRecord = (TransactionRecord) obj;
        // Entity is compared by reference. auditNumber, store, cvm, receipt, posData and the error
        // context are not compared, so records that differ only in those fields are equal.
        return this.entity == transactionRecord.entity && Objects2.areEqual(this.tag, transactionRecord.tag) && Objects2.areEqual(this.acquirer, transactionRecord.acquirer) && Objects2.areEqual(this.posReferenceNumber, transactionRecord.posReferenceNumber) && Objects2.areEqual(this.cardStored, transactionRecord.cardStored) && Objects2.areEqual(this.cardToken, transactionRecord.cardToken) && Objects2.areEqual(this.requestId, transactionRecord.requestId) && Objects2.areEqual(this.batchNumber, transactionRecord.batchNumber) && Objects2.areEqual(this.batchType, transactionRecord.batchType) && Objects2.areEqual(this.terminalId, transactionRecord.terminalId) && this.storeId == transactionRecord.storeId && Objects2.areEqual(this.acquirerStoreId, transactionRecord.acquirerStoreId) && Objects2.areEqual(this.aid, transactionRecord.aid) && Objects2.areEqual(this.partialPan, transactionRecord.partialPan) && Objects2.areEqual(this.par, transactionRecord.par) && this.date == transactionRecord.date && Objects2.areEqual(this.loyaltyToken, transactionRecord.loyaltyToken) && Objects2.areEqual(this.receiptToken, transactionRecord.receiptToken) && Objects2.areEqual(this.scheme, transactionRecord.scheme) && Objects2.areEqual(this.type, transactionRecord.type) && Objects2.areEqual(this.amount, transactionRecord.amount) && Objects2.areEqual(this.surcharge, transactionRecord.surcharge) && Objects2.areEqual(this.state, transactionRecord.state);
    }

    @Override
    public final Acquirer getAcquirer() {
        return this.acquirer;
    }

    @Override
    public final String getAcquirerStoreId() {
        return this.acquirerStoreId;
    }

    @Override
    public final Aid getAid() {
        return this.aid;
    }

    @Override
    public final Amount getAmount() {
        return this.amount;
    }

    @Override
    public final PersistableBundle getAppData() {
        return this.appData;
    }

    @Override
    public final String getAuditNumber() {
        return this.auditNumber;
    }

    @Override
    public final String getBatchNumber() {
        return this.batchNumber;
    }

    @Override
    public final BatchType getBatchType() {
        return this.batchType;
    }

    @Override
    public final Boolean getCardStored() {
        return this.cardStored;
    }

    @Override
    public final CardToken getCardToken() {
        return this.cardToken;
    }

    @Override
    public final TransactionCvm getCvm() {
        return this.cvm;
    }

    @Override
    public final long getDate() {
        return this.date;
    }

    /**
     * The error context of this transaction, as text; null without one.
     */
    @Override
    public final String getDiagnosticMessage() {
        return this.context == null ? null : this.context.toString();
    }

    @Override
    public final Entity getEntity() {
        return this.entity;
    }

    @Override
    public final LoyaltyToken getLoyaltyToken() {
        return this.loyaltyToken;
    }

    @Override
    public final Tier getOrigin() {
        return this.origin;
    }

    @Override
    public final String getPar() {
        return this.par;
    }

    @Override
    public final String getPartialPan() {
        return this.partialPan;
    }

    @Override
    public final PersistableBundle getPosData() {
        return this.posData;
    }

    @Override
    public final String getPosReferenceNumber() {
        return this.posReferenceNumber;
    }

    @Override
    public final Receipt getReceipt() {
        return this.receipt;
    }

    @Override
    public final ReceiptToken getReceiptToken() {
        return this.receiptToken;
    }

    @Override
    public final String getRequestId() {
        return this.requestId;
    }

    @Override
    public final Scheme getScheme() {
        return this.scheme;
    }

    @Override
    public final TransactionState getState() {
        return this.state;
    }

    @Override
    public final Store getStore() {
        return this.store;
    }

    @Override
    public final long getStoreId() {
        return this.storeId;
    }

    @Override
    public final Long getSurcharge() {
        return this.surcharge;
    }

    @Override
    public final String getTerminalId() {
        return this.terminalId;
    }

    @Override
    public final TransactionType getType() {
        return this.type;
    }

    @Override
    public final int hashCode() {
        // All four hashed fields are among those that equals compares, so equal records get equal
        // hashes. Any field added here must also be compared in equals.
        return Objects.hash(this.requestId, this.aid, this.amount, this.state);
    }

    @Override
    public final boolean immutable() {
        // True only when there is no POS bundle; toOutput uses this to decide whether cached JSON
        // may be returned.
        return this.posData == null;
    }

    @Override
    public final Object toOutput(OutputType outputType, Integer num, Integer num2, String str) {
        // Dispatch compares the delegate of the given type, while the JSON branch still inspects
        // the original type.
        OutputType delegate = OutputUtil.delegate(outputType);
        if (Objects2.areEqual(delegate, OutputTypes.STRING)) {
            // The same cached text that toString returns.
            return (String) ((Lazy) this.lazyString).getValue();
        }
        if (Objects2.areEqual(delegate, OutputTypes.SHORT_STRING)) {
            // The short form lists only the request id, batch number, amount, surcharge and type,
            // under the label "Transaction".
            return Formatter2.format(this, "Transaction", new Object[]{this.requestId, this.batchNumber, this.amount, this.surcharge, this.type}, false);
        }
        if (Objects2.areEqual(delegate, OutputTypes.JSON)) {
            // A record with a POS bundle, or a localised type, gets a freshly written JSON string;
            // only the bundle-free, non-localised case reuses lazyJson.
            if (!immutable() || (outputType instanceof LocalisedOutputType)) {
                JsonWriter jsonOutput = new JsonWriter(2, outputType);
                ClientFactory.writeTransaction(jsonOutput, this);
                return (String) jsonOutput.build();
            }
            return (String) ((Lazy) this.lazyJson).getValue();
        } else if (Objects2.areEqual(delegate, OutputTypes.CSV)) {
            // num is passed to the CSV writer, and each call builds a new string.
            CsvWriter csvWriter = new CsvWriter(outputType, num, 12);
            ClientFactory.writeTransaction(csvWriter, this);
            return (String) csvWriter.build();
        } else if (Objects2.areEqual(delegate, OutputTypes.BUNDLE)) {
            // Built on each call from a new BundleOutput.
            BundleOutput bundleOutput = new BundleOutput(2, outputType);
            ClientFactory.writeTransaction(bundleOutput, this);
            return (PersistableBundle) bundleOutput.build();
        } else {
            // Any other type falls back to ClientSupport.convertOutput with all five arguments.
            return ClientSupport.convertOutput(outputType, this, num, num2, str);
        }
    }

    @Override
    public final String toString() {
        // Reuses the deferred text, so repeated printing does not rebuild it once a result is
        // stored.
        return (String) ((Lazy) this.lazyString).getValue();
    }
}
