package app.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import factory.ClientFactory;
import host.Device;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Request;
import io.renbeza.client.RequestState;
import io.renbeza.client.Tier;
import io.renbeza.client.config.GetStore;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.Batch;
import io.renbeza.client.domain.Receipt;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;
import io.renbeza.client.domain.TransactionStates;
import io.renbeza.client.domain.TransactionTypes;
import io.renbeza.client.transaction.CancellationTransaction;
import io.renbeza.client.transaction.GetBatches;
import io.renbeza.client.transaction.GetReceipt;
import io.renbeza.client.transaction.GetTransaction;
import io.renbeza.client.transaction.GetTransactions;
import io.renbeza.client.transaction.LoyaltyTransaction;
import io.renbeza.client.transaction.PaymentTransaction;
import io.renbeza.client.transaction.ProcessPendingTransaction;
import io.renbeza.client.transaction.RefundTransaction;
import io.renbeza.client.transaction.TransactionManager;
import io.renbeza.sandbox.Ledger;
import io.renbeza.sandbox.SandboxState;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of the transaction manager from the client that the program makes, against the
 * payment app stand-in; the rules they rest on; a transaction, a store and a list as JSON, CSV and text.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {

    private Device device;
    private Client client;
    private TransactionManager manager;
    private SandboxState.Account account;

    @Before
    public void setUp() {
        ClientFactory.client = null;
        device = new Device(null);
        client = device.client(Log.DEBUG);
        assertNull(device.merchantSetUp(client));
        account = device.paymentApp.state.account("TEST_INTEGRATOR_ID", "Example-Merchant", null);
        manager = client.getTransactionManager();
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /** Runs a call and pumps until its callback has the value and failure. */
    @SuppressWarnings("unchecked")
    private <T> Object[] answer(Consumer<CallerCallback<T>> call) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.accept((value, failure) -> answer.set(new Object[]{value, failure}));
        assertTrue("no answer", device.pumpUntil(() -> answer.get() != null, 15000));
        return answer.get();
    }

    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<CallerCallback<T>> call) {
        Object[] answer = answer(call);
        assertNull(String.valueOf(answer[1]), answer[1]);
        return (T) answer[0];
    }

    private <T> Failure failure(Consumer<CallerCallback<T>> call) {
        Object[] answer = answer(call);
        assertNotNull("no failure: " + answer[0], answer[1]);
        return (Failure) answer[1];
    }

    /** The payments, refunds, loyalty and pending actions wait for their request id: called off the main thread. */
    private static <T> Consumer<CallerCallback<T>> background(Consumer<CallerCallback<T>> call) {
        return cb -> new Thread(() -> call.accept(cb)).start();
    }

    private Transaction pay(long minor) {
        return await(background(cb -> PaymentTransaction.call(manager, new Amount(minor, "EUR"), null, null, null, null, true, null, cb)));
    }

    // The jobs.

    @Test
    public void payment() {
        Transaction t = pay(1250);
        assertEquals(TransactionStates.COMPLETED, t.getState());
        assertEquals(1250, t.getAmount().getValue());
        // taken at the store that the merchant's set-up linked, on its terminal
        assertEquals(account.linked.id, t.getStoreId());
        assertEquals(account.terminalId(), t.getTerminalId());
    }

    @Test
    public void refund() {
        pay(1250);
        Transaction t = await(background(cb -> RefundTransaction.call(manager, new Amount(500, "EUR"), null, null, true, null, cb)));
        assertEquals(TransactionTypes.REFUND, t.getType());
        assertEquals(TransactionStates.COMPLETED, t.getState());
        assertEquals(500, t.getAmount().getValue());
    }

    @Test
    public void cancellation() {
        Transaction paid = pay(1250);
        Transaction t = await(background(cb -> CancellationTransaction.call(manager, paid.getRequestId(), null, true, null, cb)));
        assertEquals(paid.getRequestId(), t.getRequestId());
        assertEquals(TransactionStates.CANCELLED, t.getState());
    }

    /** Without a request id the latest payment is cancelled; once it is, there is nothing left to cancel. */
    @Test
    public void cancellationWithoutRequestIdCancelsTheLatestPayment() {
        pay(900);
        Transaction paid = pay(1250);
        Transaction t = await(background(cb -> CancellationTransaction.call(manager, null, null, true, null, cb)));
        assertEquals(paid.getRequestId(), t.getRequestId());
        assertEquals(TransactionStates.CANCELLED, t.getState());
        Failure f = this.<Transaction>failure(background(cb -> CancellationTransaction.call(manager, null, null, true, null, cb)));
        assertEquals(Tier.LOCAL, f.getOrigin());
    }

    @Test
    public void loyalty() {
        // the payment app reads the card's loyalty token and asks the POS for the amount: a discount here
        Transaction t = await(background(cb -> LoyaltyTransaction.call(manager, new Amount(700, "EUR"), null, null, null, null,
                true, null, (request, token, amount) -> amount.invoke(request, new Amount(token != null ? 600 : 0, "EUR")), cb)));
        assertEquals(TransactionStates.COMPLETED, t.getState());
        assertEquals(600, t.getAmount().getValue());
    }

    @Test
    public void processPending() {
        Transaction paid = pay(1250);
        Transaction t = await(background(cb -> ProcessPendingTransaction.call(manager, paid.getRequestId(), null, null, cb)));
        assertEquals(paid.getRequestId(), t.getRequestId());
        assertEquals(TransactionStates.COMPLETED, t.getState());
    }

    @Test
    public void getTransaction() {
        Transaction paid = pay(1250);
        Transaction t = await(cb -> GetTransaction.call(manager, paid.getRequestId(), null, null, cb));
        assertEquals(paid.getRequestId(), t.getRequestId());
        assertEquals(1250, t.getAmount().getValue());
        assertNull(t.getReceipt());
    }

    /** With a locale the receipt is asked for with the transaction, and comes laid out as GetReceipt's. */
    @Test
    public void getTransactionWithReceipt() {
        Transaction paid = pay(1250);
        Transaction t = await(cb -> GetTransaction.call(manager, paid.getRequestId(), Locale.US, null, cb));
        String text = t.getReceipt().format(null, true, '-');
        assertTrue(text, text.startsWith("Example-Merchant        \nPURCHASE                \n12.50 EUR               \nCOMPLETED"));
    }

    @Test
    public void getTransactions() {
        pay(1250);
        pay(300);
        List<Transaction> all = await(cb -> GetTransactions.call(manager, null, null, null, null, cb));
        assertEquals(2, all.size());
        assertEquals(300, all.get(0).getAmount().getValue());
    }

    @Test
    public void getBatches() {
        Transaction paid = pay(1250);
        List<Batch> batches = await(cb -> GetBatches.call(manager, null, cb));
        assertEquals(1, batches.size());
        assertEquals(paid.getBatchNumber(), batches.get(0).getBatchNumber());
    }

    /** The receipt comes as a template with its fields, which the SDK's receipt templates lay out. */
    @Test
    public void getReceipt() {
        Transaction paid = pay(1250);
        Receipt receipt = await(cb -> GetReceipt.call(manager, paid.getRequestId(), null, null, cb));
        String text = receipt.format(null, true, '-');
        assertTrue(text, text.startsWith("Example-Merchant        \nPURCHASE                \n12.50 EUR               \n"));
    }

    // The rules that the jobs rest on.

    /** A refund takes no more than is left of a purchase: refused, with nothing taken. */
    @Test
    public void refundOfMoreThanPaidIsRefused() {
        pay(1250);
        Failure f = this.<Transaction>failure(background(cb ->
                RefundTransaction.call(manager, new Amount(1300, "EUR"), null, null, true, null, cb)));
        assertEquals(Tier.REMOTE, f.getOrigin());
        assertEquals(1, device.paymentApp.ledger.size());
    }

    /** A purchase older than the cancellation interval is not cancelled. */
    @Test
    public void cancellationAfterTheIntervalIsRefused() {
        device.paymentApp.ledger.cancellationInterval = 0;
        Transaction paid = pay(1250);
        SystemClock.sleep(5);
        Failure f = this.<Transaction>failure(background(cb ->
                CancellationTransaction.call(manager, paid.getRequestId(), null, true, null, cb)));
        assertEquals(Tier.REMOTE, f.getOrigin());
        assertEquals(Ledger.State.COMPLETED, device.paymentApp.ledger.list(account.key, null).get(0).state);
    }

    /** A payment aborted while the payment app waits for the card: it ends ABORTED (800) and nothing is paid. */
    @Test
    public void paymentAbortedWhileProcessingIsNotPaid() {
        device.paymentApp.cardMillis = 3000;
        AtomicReference<Request> made = new AtomicReference<>();
        Failure f = this.<Transaction>failure(cb -> new Thread(() -> {
            made.set(PaymentTransaction.call(manager, new Amount(1250, "EUR"), null, null, null, null, true, null, cb));
            // the test thread keeps the main looper going
            for (int i = 0; i < 1000 && made.get().getState() != RequestState.PROCESSING; i++) {
                LockSupport.parkNanos(10_000_000L);
            }
            made.get().abort(42, "stop");
        }).start());
        assertEquals(800, f.getCode());
        assertEquals(RequestState.ABORTED, made.get().getState());
        assertEquals(0, device.paymentApp.ledger.size());
    }

    /**
     * A payment that asks for processing updates hears the payment app's while it holds the card: the
     * SDK's sample logs each in its onProcessing.
     */
    @Test
    public void paymentHearsTheProcessingUpdates() {
        device.paymentApp.cardMillis = 300;
        new Thread(() -> io.renbeza.client.samples.RequestHandlingSamples.paymentTransactionWithProcessingUpdatesSample(
                client, new Amount(2000, "EUR"), null)).start();
        assertTrue(device.pumpUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return logged("Processed payment") != null;
        }, 15000));
        assertTrue(logged("Renbeza processing update: PROCESSING -> SUBSCRIBED") != null);
        assertTrue(logged("Renbeza processing update: PROCESSING -> ACTIVE") != null);
    }

    private static String logged(String start) {
        return org.robolectric.shadows.ShadowLog.getLogs().stream().map(item -> item.msg)
                .filter(msg -> msg.contains("\\ " + start)).findFirst().orElse(null);
    }

    /**
     * A cancellation the POS aborts while the payment app holds it ends ABORTED at once; the app's late answer to it
     * is dropped: the connection stays and the next request is answered.
     */
    @Test
    public void lateAnswerToAnAbortedCancellationLeavesTheConnection() {
        Transaction paid = pay(1250);
        int sessions = device.paymentApp.state.sessionCount();
        device.paymentApp.cardMillis = 3000;
        AtomicReference<Request> made = new AtomicReference<>();
        Failure f = this.<Transaction>failure(cb -> {
            new Thread(() -> made.set(CancellationTransaction.call(manager, paid.getRequestId(), null, true, null, cb))).start();
            assertTrue(device.pumpUntil(() -> made.get() != null && made.get().getState() == RequestState.PROCESSING, 15000));
            // aborted from here, once its processing has settled (the clock stands still, the app holds it)
            device.pumpUntil(() -> false, 100);
            made.get().abort(42, "stop");
        });
        assertEquals(800, f.getCode());
        // the app answers what it held (the clock moves only on idleFor), then that answer reaches the SDK
        assertTrue(device.pumpUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return device.paymentApp.ledger.list(account.key, null).get(0).state == Ledger.State.CANCELLED;
        }, 15000));
        device.pumpUntil(() -> false, 300);
        device.paymentApp.cardMillis = 0;
        assertEquals(TransactionStates.COMPLETED, pay(300).getState());
        assertEquals(sessions, device.paymentApp.state.sessionCount());
    }

    /** A request id that is no UUID is refused by the SDK before any request is made. */
    @Test
    public void requestIdThatIsNoUuidIsRefused() {
        Failure f = this.<Transaction>failure(cb -> GetTransaction.call(manager, "no-such-request", null, null, cb));
        assertEquals(320, f.getCode());
        assertEquals(Tier.LOCAL, f.getOrigin());
    }

    /** A request id that the payment app never saw: the lookup fails there. */
    @Test
    public void unknownTransactionIsNotFound() {
        Failure f = this.<Transaction>failure(cb -> GetTransaction.call(manager, UUID.randomUUID().toString(), null, null, cb));
        assertEquals(320, f.getCode());
        assertEquals(Tier.REMOTE, f.getOrigin());
    }

    /** A list longer than a reply carries comes in chunks, which the SDK asks for one after another and joins. */
    @Test
    public void transactionsInChunks() {
        device.paymentApp.chunkLimit = 2;
        for (int minor = 100; minor <= 500; minor += 100) {
            pay(minor);
        }
        List<Transaction> all = await(cb -> GetTransactions.call(manager, null, null, null, null, cb));
        assertEquals(5, all.size());
        assertEquals(500, all.get(0).getAmount().getValue());
    }

    // The outputs.

    @Test
    public void transactionOutputs() throws Exception {
        Transaction t = pay(1250);
        JSONObject json = new JSONObject(OutputUtil.toJson(t, null, null, null));
        assertEquals(t.getRequestId(), json.getString("requestId"));
        assertEquals(1250, json.getJSONObject("amount").getInt("value"));
        String[] csv = OutputUtil.toCsv(t, null, null, null).split("\n");
        assertEquals("sep=,", csv[0]);
        assertTrue(csv[1], csv[1].contains("requestId,"));
        assertTrue(csv[2], csv[2].contains("\"" + t.getRequestId() + "\""));
        assertTrue(t.toString(), t.toString().contains("; 1250 EUR; "));
        assertEquals(t.getRequestId(), OutputUtil.toBundle(t, null, null, null).getString("requestId"));
    }

    @Test
    public void storeOutputs() throws Exception {
        Store store = await(cb -> GetStore.call(client.getConfigManager(), cb));
        assertEquals("Example-Merchant", new JSONObject(OutputUtil.toJson(store, null, null, null)).getString("name"));
        String[] csv = OutputUtil.toCsv(store, null, null, null).split("\n");
        assertTrue(csv[1], csv[1].startsWith("id,acquirerStoreId,name,"));
        assertTrue(csv[2], csv[2].startsWith("\"1\",\"Example-Merchant\",\"Example-Merchant\","));
        assertTrue(store.toString(), store.toString().startsWith("Store[1; Example-Merchant; "));
    }

    @Test
    public void listOutputs() throws Exception {
        pay(1250);
        pay(300);
        List<Transaction> all = await(cb -> GetTransactions.call(manager, null, null, null, null, cb));
        JSONArray json = new JSONArray(OutputUtil.toJson(all, null, null));
        assertEquals(300, json.getJSONObject(0).getJSONObject("amount").getInt("value"));
        String[] csv = OutputUtil.toCsv(all, null, null).split("\n");
        assertEquals(4, csv.length);
        assertTrue(csv[2], csv[2].contains("\"300\",\"EUR\""));
    }
}
