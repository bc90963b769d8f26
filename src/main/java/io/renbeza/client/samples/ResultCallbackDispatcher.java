/*
 * Reports the outcome of a client call by passing the typed result and its Failure, with the
 * stored Logger, to the report method chosen by kind. Kinds 0 to 4 go to DataSamples, kinds 6 to 9
 * to GetConfigCallSamples, and kinds 10, 11 and 13 to 15 to ProcessTransactionCallSamples. Kind 5
 * classifies the failure code itself, and kind 12 and the default log a payment directly.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.RenbezaKey;
import io.renbeza.client.domain.Receipt;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;

import java.util.List;

public final class ResultCallbackDispatcher implements CallerCallback {
    public final int kind;
    public final Logger logger;

    /**
     * The kind decides how invoke casts obj, so it must match the type the callback receives: a
     * Transaction, a List, a Receipt, a Store or a RenbezaKey.
     */
    public ResultCallbackDispatcher(Logger logger, int i) {
        this.kind = i;
        this.logger = logger;
    }

    @Override // io.renbeza.client.CallerCallback
    public final void invoke(Object obj, Failure failure) {
        switch (this.kind) {
            case 0:
                DataSamples.a(this.logger, (Transaction) obj, failure);
                return;
            case 1:
                DataSamples.b(this.logger, (List) obj, failure);
                return;
            case 2:
                DataSamples.a(this.logger, (Receipt) obj, failure);
                return;
            case 3:
                DataSamples.a(this.logger, (List) obj, failure);
                return;
            case 4:
                DataSamples.a(this.logger, (Store) obj, failure);
                return;
            case 5:
                logTransactionOutcome(this.logger, (Transaction) obj, failure);
                return;
            case 6:
                GetConfigCallSamples.reportConfiguredStore(this.logger, (Store) obj, failure);
                return;
            case 7:
                GetConfigCallSamples.reportLinkedStores(this.logger, (List) obj, failure);
                return;
            case 8:
                GetConfigCallSamples.reportStores(this.logger, (List) obj, failure);
                return;
            case 9:
                GetConfigCallSamples.reportRenbezaKey(this.logger, (RenbezaKey) obj, failure);
                return;
            case 10:
                ProcessTransactionCallSamples.logCancellationResult(this.logger, (Transaction) obj, failure);
                return;
            case 11:
                ProcessTransactionCallSamples.logRefundOutcome(this.logger, (Transaction) obj, failure);
                return;
            case 12:
                // A non-null failure takes the error branch even when obj is also present; a null
                // obj is printed as 'no transaction'.
                if (failure != null) {
                    this.logger.invoke(failure.asFailureException(), "Could not process payment: %s", obj != null ? obj : "no transaction");
                } else {
                    // Reached only when failure is null, and it assumes obj is then a non-null
                    // Transaction.
                    this.logger.invoke("Processed payment: %s -> %s: %s", ((Transaction) obj).getStore(), ((Transaction) obj).getAmount(), obj);
                }
                return;
            case 13:
                ProcessTransactionCallSamples.logLoyaltyPaymentResult(this.logger, (Transaction) obj, failure);
                return;
            case 14:
                ProcessTransactionCallSamples.logRefundResult(this.logger, (Transaction) obj, failure);
                return;
            case 15:
                ProcessTransactionCallSamples.logLocalisedReceiptResult(this.logger, (Transaction) obj, failure);
                return;
            default:
                if (failure != null) {
                    this.logger.invoke(failure.asFailureException(), "Could not process payment: %s", obj != null ? obj : "no transaction");
                } else {
                    // Unlike kind 12, a success here logs only the transaction, not its store and
                    // amount.
                    this.logger.invoke("Processed payment: %s", obj);
                }
                return;
        }
    }

    /** The outcome of a payment named after its failure code, as FailureHandlingSamples' payment call logs it. */
    private static void logTransactionOutcome(Logger logger, Transaction transaction, Failure failure) {
        // The failure's own failure message is preferred, with getMessage() as the fallback; when
        // there is no failure the message is null and nothing is appended.
        String message = failure == null ? null : failure.getFailureMessage() != null ? failure.getFailureMessage() : failure.getMessage();
        String outcome;
        // A missing failure maps to -1 so that the switch covers success. For example, code 1010
        // yields 'duplicated', and with the message 'x' the outcome becomes 'duplicated - x'.
        // Unlisted codes give 'failure'.
        switch (failure == null ? -1 : failure.getCode()) {
            case -1: outcome = "success"; break;
            case 1000: outcome = "declined"; break;
            case 1010: outcome = "duplicated"; break;
            case 1100: outcome = "cancelled"; break;
            case 1200: outcome = "failed"; break;
            case 1300: outcome = "incomplete"; break;
            case 460: outcome = "module failure"; break;
            case 2900: outcome = "not authenticated"; break;
            case 2950: outcome = "not configured"; break;
            default: outcome = "failure"; break;
        }
        if (message != null) {
            outcome = outcome + " - " + message;
        }
        // Without a transaction, the failure's request id is logged instead, or 'no request' when
        // either the failure or its id is missing.
        if (transaction == null) {
            logger.invoke("Transaction %s: %s", outcome, failure != null && failure.getRequestId() != null ? failure.getRequestId() : "no request");
        } else {
            logger.invoke("Transaction %s: %s => %s", outcome, transaction.getState(), transaction);
        }
    }
}
