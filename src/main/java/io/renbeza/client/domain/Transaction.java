package io.renbeza.client.domain;

import android.os.PersistableBundle;

import io.renbeza.client.Entity;
import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.Tier;
import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.Outcome;
import io.renbeza.client.meta.RenbezaApp;

/**
 * A payment transaction made at a point of sale (PoS).
 */
public interface Transaction extends Pos, Output, Comparable<Transaction> {

    /** The ID of the store of this transaction. */
    long getStoreId();

    /**
     * The store of this transaction.
     */
    Store getStore();

    /** The Renbeza Tier this transaction originates from. */
    Tier getOrigin();

    /** ID of the PoS processing the transaction. */
    String getTerminalId();

    /**
     * The acquirer of this transaction.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    Acquirer getAcquirer();

    /**
     * The acquirer store id.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    String getAcquirerStoreId();

    /**
     * The batch type of this transaction.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    BatchType getBatchType();

    /** The state of the transaction. */
    TransactionState getState();

    /** The amount of the transaction. */
    Amount getAmount();

    /**
     * The surcharge of this transaction.
     */
    @Compatibility(version = "2.1.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    Long getSurcharge();

    /**
     * The type of the transaction.
     */
    TransactionType getType();

    /** The request id of this transaction. */
    String getRequestId();

    /**
     * The transaction date.
     */
    long getDate();

    /**
     * A number used for audit and reconciliation purposes.
     */
    @Compatibility(version = "1.4.0", operator = RenbezaApp.LessThan, outcome = Outcome.DEFAULT, note = "if receipt is not available")
    String getAuditNumber();

    /**
     * The PAR of this transaction.
     */
    @Compatibility(version = "2.2.4", operator = RenbezaApp.GreaterOrEqualThan)
    String getPar();

    /**
     * The POS reference number of this transaction.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    String getPosReferenceNumber();

    /** The batch number this transaction is associated with. */
    String getBatchNumber();

    /** The payment scheme of this transaction. */
    Scheme getScheme();

    /** The partial PAN of the card of this transaction. */
    String getPartialPan();

    /** The application identifier (AID) of the card of this transaction. */
    Aid getAid();

    /** The cardholder verification method of this transaction. */
    TransactionCvm getCvm();

    /** The receipt of this transaction. */
    Receipt getReceipt();

    /**
     * A token used to reference the receipt of this transaction.
     */
    @Compatibility(version = "1.4.2", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    ReceiptToken getReceiptToken();

    /**
     * A token used to reference the receipt of this transaction, same as {@link #getReceiptToken()}.
     */
    default ReceiptToken getReceiptId() {
        // Alias of getReceiptToken. It is null whenever that is null, as on Renbeza apps older
        // than 1.4.2.
        return getReceiptToken();
    }

    /**
     * The loyalty card token associated with this transaction.
     */
    LoyaltyToken getLoyaltyToken();

    /**
     * The loyalty card token associated with this transaction, same as {@link #getLoyaltyToken()}.
     */
    default LoyaltyToken getLoyaltyId() {
        // Alias of getLoyaltyToken, matching LoyaltyToken's role as a LoyaltyId.
        return getLoyaltyToken();
    }

    /**
     * App specific data of this transaction.
     */
    PersistableBundle getAppData();

    /**
     * Whether the card of this transaction is stored.
     *
     * @see CardToken
     */
    @Compatibility(version = "1.8.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    Boolean getCardStored();

    /**
     * A token used to reference the stored card.
     *
     * @see CardToken
     */
    @Compatibility(version = "1.8.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    CardToken getCardToken();

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    /**
     * A message describing what went wrong with this transaction; null if none.
     */
    default String getDiagnosticMessage() {
        return null;
    }

    /** The entity of this transaction. */
    Entity getEntity();

    /**
     * Order between transactions is defined by implementations. It should agree with equals.
     */
    int compareTo(Transaction other);

    /**
     * getSurcharge and getCardStored return boxed values, so callers must handle null before
     * unboxing.
     */
    @Override
    boolean immutable();

    @Override
    <T> T toOutput(OutputType<T> type, Integer first, Integer second, String text);

    @Override
    String toString();

}
