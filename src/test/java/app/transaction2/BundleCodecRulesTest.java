package app.transaction2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.PersistableBundle;
import app.bundle.BundleHelper;
import app.dispatch2.FailureImpl;
import app.ipc.BundleException;
import app.ipc.Version;
import app.model.StoreImpl;
import app.model.TransactionRecord;
import app.transaction.CsvWriter;
import io.renbeza.client.FailureException;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.TransactionStates;
import io.renbeza.client.domain.TransactionTypes;
import keys.MerchantKeys;
import keys.TransactionKeys;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the SDK's writers put in a bundle its readers read back; missing required keys. */
@RunWith(RobolectricTestRunner.class)
public class BundleCodecRulesTest {

    private static final Version V = new Version(1, 1);

    private static PersistableBundle storeBundle() {
        PersistableBundle b = new PersistableBundle();
        BundleHelper.putValue(b, MerchantKeys.ID, "42");
        BundleHelper.putValue(b, MerchantKeys.NAME, "Shop");
        BundleHelper.putValue(b, MerchantKeys.ADDRESS, "Main St 1");
        BundleHelper.putValue(b, MerchantKeys.CITY, "Bratislava");
        BundleHelper.putValue(b, MerchantKeys.POSTAL_CODE, "81101");
        BundleHelper.putValue(b, MerchantKeys.COUNTRY, "SK");
        BundleHelper.putValue(b, MerchantKeys.ACTIVE, true);
        return b;
    }

    private static PersistableBundle transactionBundle() {
        PersistableBundle b = new PersistableBundle();
        BundleHelper.putValue(b, TransactionKeys.ID, "t1");
        BundleHelper.putValue(b, TransactionKeys.REQUEST_ID, "r1");
        BundleHelper.putValue(b, TransactionKeys.TYPE, TransactionTypes.PURCHASE.name());
        BundleHelper.putValue(b, TransactionKeys.STATE, TransactionStates.COMPLETED.name());
        BundleHelper.putValue(b, TransactionKeys.AMOUNT, 1250L);
        BundleHelper.putValue(b, TransactionKeys.CURRENCY, "EUR");
        BundleHelper.putValue(b, TransactionKeys.STORE, storeBundle());
        return b;
    }

    @Test
    public void storeIsReadBackAsWritten() {
        StoreImpl store = BundleHelper.readTransaction(storeBundle(), V);
        assertEquals(42L, store.getId());
        assertEquals("Shop", store.getName());
        assertEquals("Bratislava", store.getCity());
    }

    @Test
    public void transactionIsReadBackAsWritten() {
        TransactionRecord t = new CsvWriter(null, null).readTransaction(transactionBundle(), V, null);
        assertEquals("r1", t.getRequestId());
        assertEquals(TransactionTypes.PURCHASE, t.getType());
        assertEquals(TransactionStates.COMPLETED, t.getState());
        assertEquals(new Amount(1250, "EUR"), t.getAmount());
        assertEquals(42L, t.getStoreId());
        assertEquals("Shop", t.getStore().getName());
    }

    @Test
    public void failureIsReadBackWithItsCodes() {
        FailureImpl failure = new FailureImpl(null, null, null, 320, 1020, 0, null, "invalid amount", null);
        FailureImpl read = new CsvWriter(null, null).fromBundle(null, FailureBundleCodec.toBundle(failure), V);
        // The decoded failure, kept as the cause, holds the written codes and message.
        io.renbeza.client.Failure decoded = ((FailureException) read.getError()).getFailure();
        assertEquals(320, decoded.getCode());
        assertEquals(Integer.valueOf(1020), decoded.getDetailedCode());
        assertEquals("invalid amount", decoded.getMessage());
        // The mapped failure keeps 320, marks the remote detail negative and names the code.
        assertEquals(320, read.getCode());
        assertEquals(Integer.valueOf(-1020), read.getDetailedCode());
        assertEquals("invalid amount (320)", read.message);
    }

    @Test
    public void missingRequiredKeyFails() {
        PersistableBundle transaction = transactionBundle();
        transaction.remove(TransactionKeys.ID.name);
        assertThrows(BundleException.class, () -> new CsvWriter(null, null).readTransaction(transaction, V, null));
        PersistableBundle store = storeBundle();
        store.remove(MerchantKeys.ID.name);
        assertNull(BundleHelper.readTransaction(store, V));
    }
}
