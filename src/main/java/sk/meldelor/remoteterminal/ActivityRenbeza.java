package sk.meldelor.remoteterminal;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.bundle.BundleHelper;

import f.g;

import io.renbeza.client.Renbeza;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.transaction.TransactionManager;
import io.renbeza.client.transaction.b_2;

import app.payment.ClientOptionsFactory;
import app.payment.PaymentCallback;
import app.payment.TransactionHolder;

import result.ResultHandler;

public class ActivityRenbeza extends g {

    public static final int DEFAULT_STATE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wake up and unlock the screen
        setTurnScreenOn(true);
        setShowWhenLocked(true);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(this, null);
        }

        setContentView(2131427356);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        Toolbar toolbarVar = findViewById(2131231206);
        v(toolbarVar);
        n().Q(true);
        BundleHelper.setupTransparentWindow(this);

        if (savedInstanceState == null) {

            String amount = getIntent().getStringExtra("amount");
            String curr = getIntent().getStringExtra("currency");

            toolbarVar.setTitle(amount + " " + curr + " - Renbeza Terminal");

            TransactionHolder transactionHolder = new TransactionHolder();

            // Amount in minor units
            long amountInt = Math.round(Double.parseDouble(amount) * 100);

            ResultHandler resultHandler = new ResultHandler(this);

            boolean isProduction = true;
            try {
                getPackageManager().getPackageInfo("io.renbeza", 0);
            } catch (PackageManager.NameNotFoundException e1) {
                try {
                    getPackageManager().getPackageInfo("io.renbeza.sandbox", 0);
                    isProduction = false;
                } catch (PackageManager.NameNotFoundException e2) {
                    isProduction = true;
                }
            }

            TransactionManager transactionManager = Renbeza.clientOrNew(new ClientOptionsFactory(isProduction, this)).getTransactionManager();

            int paymentId = 1234;

            Amount paymentAmount = new Amount(amountInt, curr);

            PaymentCallback paymentCallback = new PaymentCallback(transactionHolder, paymentAmount, resultHandler);

            transactionManager.requestFor(paymentCallback, (long)paymentId, new b_2(1, paymentCallback));
        }
    }
}
