package result;

import a0.c;

import android.app.Activity;
import android.content.Intent;

import callbacks.TransactionCallback;

import io.renbeza.client.Failure;
import io.renbeza.client.domain.Transaction;

/**
 * Hands the outcome of ActivityRenbeza's payment back to HttpServerService: the result code and
 * message go out as the local broadcast "RenbezaPaymentData" (read by f.v_2), then the activity
 * finishes.
 */
public final class ResultHandler implements TransactionCallback {
    public final Activity activity;

    public ResultHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void complete(Transaction transaction, Failure failure) {
        String code;
        String message;
        if (transaction != null) {
            // The state of the transaction (COMPLETED, DECLINED, ...) and its request id
            code = String.valueOf(transaction.getState());
            message = transaction.getRequestId();
        } else if (failure != null) {
            code = String.valueOf(failure.getCode());
            message = failure.getMessage();
        } else {
            code = null;
            message = null;
        }

        Intent intent = new Intent("RenbezaPaymentData");
        intent.putExtra("result", code);
        intent.putExtra("message", message);
        c.a(this.activity).sendBroadcast(intent);

        this.activity.finish();
    }
}
