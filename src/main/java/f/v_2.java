package f;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sk.meldelor.remoteterminal.HttpServerService;

/**
 * Merged broadcast receivers, one body per kind. Kind 1 is the service's payment receiver: it
 * takes the result of the "RenbezaPaymentData" broadcast that result.ResultHandler sends.
 */
public final class v_2 extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public v_2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 1: {
                HttpServerService service = (HttpServerService) this.owner;
                service.resultCode = intent.getStringExtra("result");
                service.resultMessage = intent.getStringExtra("message");
                // Set last: requestPayment stops waiting and reads the two fields above.
                service.waiting = false;
                return;
            }
            default:
                throw new IllegalStateException("v_2: no receiver of kind " + this.kind);
        }
    }
}
