// The samples: runs the SDK's samples (io.renbeza.client.samples) with its SampleRunner on the
// Robolectric device (host.Device), against the payment app stand-in that the merchant has set up
// (host.Device.merchantSetUp). Each group is a table of named samples, given argument values that a
// merchant would use (amounts in the client's default currency, ids from earlier results); the runner
// runs them one after the other on its client while the device is pumped, and this prints one line
// per sample: its group, its name, and what its request ended with (the state, or the failure).
package host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.util.Log;

import io.renbeza.client.CapabilitiesUtil;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.Processed;
import io.renbeza.client.RenbezaKeyTypes;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.domain.DomainUtil;
import io.renbeza.client.domain.DomainUtilKt;
import io.renbeza.client.domain.RenbezaCredentials;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;
import io.renbeza.client.samples.*;
import io.renbeza.client.transaction.StoreCard;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

@RunWith(RobolectricTestRunner.class)
public class Samples {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Samples.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A sample: makes its request on the runner's client; null when it made none. */
    interface Sample {
        Object run(Client client, Long requestCode, Object previous) throws Exception;
    }

    /** A suspend sample, given its continuation. */
    interface SuspendSample {
        Object run(Client client, Continuation<Object> continuation);
    }

    private static final class Entry {
        final String group;
        final String name;
        final Sample sample;
        long code;
        boolean ran;
        Object result;
        final List<Processed> done = new ArrayList<>();

        Entry(String group, String name, Sample sample) {
            this.group = group;
            this.name = name;
            this.sample = sample;
        }
    }

    /** Takes the end of the request that the sample before chained to its own (one more end to wait for). */
    private static final Sample WAIT = (c, code, p) -> true;
    /** Ends the run, once the last sample has ended. */
    private static final Sample END = (c, code, p) -> null;

    private final List<Entry> entries = new ArrayList<>();
    private Transaction transaction;
    private Store store;
    private Entry running;
    private volatile long started;
    private volatile Client client;
    private final java.util.Set<String> seen = new java.util.HashSet<>();

    /** An amount of minor units in the client's default currency. */
    static Amount amount(Client client, long minor) {
        return DomainUtil.amountOf(minor, CapabilitiesUtil.defaultCurrency(client.getClientManager().getCapabilities(), "DKK"));
    }

    /**
     * A suspend sample, in a coroutine of its own: the runner's thread is the client's handler,
     * which the SDK's callbacks need while the sample waits; its request's end runs the next one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Sample suspend(SuspendSample sample) {
        return (client, code, previous) -> {
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    (scope, continuation) -> sample.run(client, (Continuation) continuation));
            return true;
        };
    }

    private Entry e(String name, Sample sample) {
        return new Entry(null, name, sample);
    }

    @SuppressWarnings("unchecked")
    private void group(String group, Entry... samples) {
        List<Function3<Client, Long, Object, Boolean>> list = new ArrayList<>();
        for (Entry entry : samples) {
            Entry named = new Entry(group, entry.name, entry.sample);
            if (entry.name != null) {
                entries.add(named);
            }
            list.add((client, code, previous) -> {
                if (named.sample == WAIT) {
                    return true;
                }
                named.code = code;
                named.ran = true;
                if (running != null) {
                    // what the sample that ran before made and ended with
                    List<Processed> processed = client.getClientManager().processed();
                    for (int i = processed.size() - 1; i >= 0; i--) {
                        if (seen.add(processed.get(i).getRequestId())) {
                            running.done.add(processed.get(i));
                        }
                    }
                    running.result = running.result == null ? previous : running.result;
                }
                running = named;
                started = System.currentTimeMillis();
                this.client = client;
                if (previous instanceof Transaction) {
                    transaction = (Transaction) previous;
                } else if (previous instanceof Store) {
                    store = (Store) previous;
                }
                try {
                    // A request that was made ends in onFinal, which runs the next sample.
                    return named.sample.run(client, code, previous) == null ? null : true;
                } catch (Exception e) {
                    named.result = e;
                    return true;
                }
            });
        }
        SampleRunner.add(list, group);
    }

    /** Sets how long the payment app waits for the card; makes no request. */
    private static Object card(Device device, long millis) {
        device.paymentApp.cardMillis = millis;
        return null;
    }

    /** The merchant's login at the payment app (new each time: a login sample clobbers them). */
    private static RenbezaCredentials login() {
        return DomainUtilKt.usernamePasswordOf("merchant".toCharArray(), "1234".toCharArray(), true, null);
    }

    private String id() {
        return transaction == null ? null : transaction.getRequestId();
    }

    @Test
    public void run() throws Exception {
        Device device = new Device(null);
        Client setUp = device.client(Log.INFO);
        Failure failure = device.merchantSetUp(setUp);
        if (failure != null) {
            System.out.println("[device] payment app not set up: " + failure);
        }
        Locale danish = new Locale("da", "DK");
        // A card takes a moment: the call samples read their request right after the call returns.
        card(device, 300);

        // The client is set up (logged in, configured): readiness makes no request, and neither do
        // connect and targets; their coroutines log what they find while the next sample runs.
        group("client",
                e("clientConnect", (c, code, p) -> { ClientSuspendSamples.INSTANCE.clientConnectSample(c, GlobalScope.INSTANCE); return null; }),
                e("clientAuthenticated", (c, code, p) -> { ClientSuspendSamples.INSTANCE.clientAuthenticatedSample(c, GlobalScope.INSTANCE); return null; }),
                e("clientConfigured", (c, code, p) -> { ClientSuspendSamples.INSTANCE.clientConfiguredSample(c, GlobalScope.INSTANCE); return null; }),
                e("clientReady", (c, code, p) -> { ClientSuspendSamples.INSTANCE.clientReadySample(c, GlobalScope.INSTANCE); return null; }),
                e("renbezaTargets", (c, code, p) -> { ClientSuspendSamples.INSTANCE.renbezaTargetsSample(c, GlobalScope.INSTANCE); return null; }),
                e("ensureClientReady", (c, code, p) -> {
                    suspend((cl, k) -> ClientSuspendSamples.INSTANCE.ensureClientReadySample(cl,
                            (request, state, key, callback) -> callback.invoke(request, login()),
                            (request, stores, callback) -> callback.invoke(request, stores.get(0)), 987L, k)).run(c, code, p);
                    return null;
                }),
                e("requestLoyalty", (c, code, p) -> {
                    ClientSuspendSamples.INSTANCE.requestLoyaltySample(c, c.getLog(), GlobalScope.INSTANCE, Dispatchers.getDefault());
                    return true;
                }));

        group("config",
                e("getCapabilities", (c, code, p) -> GetConfigSamples.getCapabilitiesSample(c, code)),
                e("getRuntime", (c, code, p) -> GetConfigSamples.getRuntimeSample(c, code)),
                e("getRenbezaKey", (c, code, p) -> GetConfigSamples.getRenbezaKeySample(c, RenbezaKeyTypes.PASSWORD, code)),
                e("getStore", (c, code, p) -> GetConfigSamples.getStoreSample(c, code)),
                e("getStoreById", (c, code, p) -> GetConfigSamples.INSTANCE.getStoreByIdSample(c, store.getId(), code)),
                e("getStoreByAcquirerStoreId", (c, code, p) -> GetConfigSamples.INSTANCE.getStoreByAcquirerStoreIdSample(c, store.getAcquirerStoreId(), code)),
                e("getStores", (c, code, p) -> GetConfigSamples.getStoresSample(c, code)),
                e("getStoresByQuery", (c, code, p) -> GetConfigSamples.INSTANCE.getStoresByQuerySample(c, store.getName(), code)),
                e("getStoresLinked", (c, code, p) -> GetConfigSamples.INSTANCE.getStoresLinkedSample(c, code)),
                e("getStoresChunked", (c, code, p) -> GetConfigSamples.getStoresChunkedSample(c, 25)),
                e("getStoresChunkedListAction", (c, code, p) -> GetConfigSamples.getStoresChunkedListActionSample(c, 25)),
                e("loginRenbeza", (c, code, p) -> ProcessConfigSamples.INSTANCE.loginRenbezaSample(c, login(), true, code)),
                e("loginRenbezaPosServerSideEncryption", (c, code, p) -> ProcessConfigSamples.INSTANCE.loginRenbezaPosServerSideEncryptionSample(c,
                        "merchant".toCharArray(), "1234".toCharArray(), true, code)), e(null, WAIT),
                e("loginAtRenbeza", (c, code, p) -> ProcessConfigSamples.INSTANCE.loginAtRenbezaSample(c, false, null, code)),
                e("configureRenbeza", (c, code, p) -> ProcessConfigSamples.INSTANCE.configureRenbezaSample(c, null, store.getName(), true, null, code)),
                e("configureRenbezaByAcquirerStoreId", (c, code, p) -> ProcessConfigSamples.INSTANCE.configureRenbezaByAcquirerStoreIdSample(c, store.getAcquirerStoreId(), code)), e(null, WAIT),
                e("configureAtRenbeza", (c, code, p) -> ProcessConfigSamples.INSTANCE.configureAtRenbezaSample(c, null, code)),
                e("configureAtRenbezaWithEarlyResult", (c, code, p) -> ProcessConfigSamples.INSTANCE.configureAtRenbezaWithEarlyResultSample(c, null, code)),
                e("launchRenbeza", (c, code, p) -> ProcessConfigSamples.INSTANCE.launchRenbezaSample(c, null)),
                e("call getCapabilities", (c, code, p) -> GetConfigCallSamples.getCapabilitiesSample(c, code)),
                e("call getRuntime", (c, code, p) -> GetConfigCallSamples.getRuntimeSample(c, code)),
                e("call getRenbezaKey", (c, code, p) -> GetConfigCallSamples.getRenbezaKeySample(c, RenbezaKeyTypes.PASSWORD, code)),
                e("call getStore", (c, code, p) -> GetConfigCallSamples.getStoreSample(c, code)),
                e("call getStoreById", (c, code, p) -> GetConfigCallSamples.INSTANCE.getStoreByIdSample(c, store.getId(), code)),
                e("call getStoreByAcquirerStoreId", (c, code, p) -> GetConfigCallSamples.INSTANCE.getStoreByAcquirerStoreIdSample(c, store.getAcquirerStoreId(), code)),
                e("call getStores", (c, code, p) -> GetConfigCallSamples.getStoresSample(c, code)),
                e("call getStoresByQuery", (c, code, p) -> GetConfigCallSamples.INSTANCE.getStoresByQuerySample(c, store.getName(), code)),
                e("call getStoresLinked", (c, code, p) -> GetConfigCallSamples.INSTANCE.getStoresLinkedSample(c, code)),
                e("suspend getStore", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoreSample(c, k))),
                e("suspend getStoreOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoreOutcomeSample(c, k))),
                e("suspend getStoreById", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoreByIdSample(c, store.getId(), k))),
                e("suspend getStoreByIdOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoreByIdOutcomeSample(c, store.getId(), k))),
                e("suspend getStoreByAcquirerStoreId", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoreByAcquirerStoreIdSample(c, store.getAcquirerStoreId(), k))),
                e("suspend getStoreByAcquirerStoreIdOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoreByAcquirerStoreIdOutcomeSample(c, store.getAcquirerStoreId(), k))),
                e("suspend getStores", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoresSample(c, k))),
                e("suspend getStoresOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoresOutcomeSample(c, k))),
                e("suspend getStoresByQuery", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoresByQuerySample(c, store.getName(), k))),
                e("suspend getStoresByQueryOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoresByQueryOutcomeSample(c, store.getName(), k))),
                e("suspend getStoresLinked", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoresLinkedSample(c, k))),
                e("suspend getStoresLinkedOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getStoresLinkedOutcomeSample(c, k))),
                e("suspend getCapabilities", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getCapabilitiesSample(c, k))),
                e("suspend getCapabilitiesOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getCapabilitiesOutcomeSample(c, k))),
                e("suspend getRuntime", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getRuntimeSample(c, k))),
                e("suspend getRuntimeOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getRuntimeOutcomeSample(c, k))),
                e("suspend getRenbezaKey", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getRenbezaKeySample(c, RenbezaKeyTypes.PASSWORD, k))),
                e("suspend getRenbezaKeyOutcome", suspend((c, k) -> GetConfigCallSuspendSamples.INSTANCE.getRenbezaKeyOutcomeSample(c, RenbezaKeyTypes.PASSWORD, k))),
                e("suspend configureRenbeza", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.configureRenbezaSuspendSample(c, store.getName(), k))),
                e("suspend configureRenbezaWithStore", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.configureRenbezaSample(c, store, k))),
                e("suspend configureRenbezaOutcome", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.configureRenbezaOutcomeSample(c, store, k))),
                e("suspend configureRenbezaOutcomeSuspend", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.configureRenbezaOutcomeSuspendSample(c, store.getName(), k))),
                e("suspend configureRenbezaByAcquirerStoreId", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.configureRenbezaByAcquirerStoreIdSample(c, store.getAcquirerStoreId(), k))), e(null, WAIT),
                e("suspend configureRenbezaByAcquirerStoreIdOutcome", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.configureRenbezaByAcquirerStoreIdOutcomeSample(c, store.getAcquirerStoreId(), k))), e(null, WAIT),
                e("suspend configureAtRenbeza", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.configureAtRenbezaSample(c, null, k))),
                e("suspend configureAtRenbezaOutcome", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.configureAtRenbezaOutcomeSample(c, null, k))),
                e("suspend launchRenbeza", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.launchRenbezaSample(c, null, k))),
                e("suspend launchRenbezaOutcome", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.launchRenbezaOutcomeSample(c, null, k))),
                // The SDK refuses a login while 3 that did not fail are among the client's last 32
                // requests: these come last, that many requests after the logins above.
                e("suspend loginRenbeza", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.loginRenbezaSample(c, login(), true, k))),
                e("suspend loginAtRenbeza", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.loginAtRenbezaSample(c, false, null, k))),
                e("suspend unlockRenbeza", suspend((c, k) -> ProcessConfigCallSuspendSamples.INSTANCE.unlockRenbezaSample(c, login(), "1234".toCharArray(), k))));

        group("transactions",
                e("payment", (c, code, p) -> ProcessTransactionSamples.paymentTransactionSample(c, amount(c, 1250), code)),
                e("getTransaction", (c, code, p) -> GetTransactionSamples.getTransactionSample(c, id())),
                e("getReceipt", (c, code, p) -> GetTransactionSamples.getReceiptSample(c, id(), danish)),
                e("getTransactionWithReceipt", (c, code, p) -> GetTransactionSamples.getTransactionWithReceiptSample(c, id(), null)),
                e("cancellation", (c, code, p) -> ProcessTransactionSamples.cancellationTransactionSample(c, id(), null, code)),
                e("paymentWithReceipt", (c, code, p) -> ProcessTransactionSamples.paymentTransactionWithReceiptSample(c, amount(c, 4990), code)),
                e("cancellationProcessed", (c, code, p) -> ProcessTransactionSamples.cancellationTransactionProcessedSample(c,
                        c.getClientManager().processed().stream().filter(r -> r.getRequestId().equals(id())).findFirst().get())),
                e("paymentWithBatchType", (c, code, p) -> ProcessTransactionSamples.paymentTransactionWithBatchTypeSample(c, amount(c, 3200), BatchType.of('1'), null)),
                e("paymentWithSwitchBackTimeout", (c, code, p) -> ProcessTransactionSamples.paymentTransactionWithSwitchBackTimeoutSample(c, amount(c, 1800), 3_000L, null)),
                e("paymentWithSwitchBackTimeoutAndEarlyResult", (c, code, p) -> ProcessTransactionSamples.paymentTransactionWithSwitchBackTimeoutAndEarlyResultSample(c, amount(c, 2100), 3_000L, null)),
                e("refund", (c, code, p) -> ProcessTransactionSamples.refundTransactionSample(c, amount(c, 990), code)),
                e("loyalty", (c, code, p) -> ProcessTransactionSamples.loyaltyTransactionSample(c, amount(c, 2500), code)),
                e("loyaltyWithProcessingUpdates", (c, code, p) -> ProcessTransactionSamples.loyaltyTransactionWithProcessingUpdatesSample(c, amount(c, 2500), code)),
                e("loyaltyStats", (c, code, p) -> DataSamples.loyaltyTransactionStatsSample(c, amount(c, 1200), code)),
                e("processPending", (c, code, p) -> ProcessTransactionSamples.processPendingTransactionSample(c, id(), null, code)),
                e("getTransactions", (c, code, p) -> GetTransactionSamples.getTransactionsSample(c, null, null, null, code)),
                e("getBatches", (c, code, p) -> GetTransactionSamples.getBatchesSample(c, code)), e(null, WAIT),
                e("getEndOfDay", (c, code, p) -> { GetTransactionSamples.getEndOfDaySample(c, code, null, null, null, danish); return true; }), e(null, WAIT),
                e("getNewTransactions", (c, code, p) -> GetTransactionSamples.getNewTransactionsSample(c, id(), 100, null, code)),
                e("getTransactionsChunked", (c, code, p) -> GetTransactionSamples.getTransactionsChunkedSample(c, 100, null, null, null)),
                e("getTransactionsChunkedListAction", (c, code, p) -> GetTransactionSamples.getTransactionsChunkedListActionSample(c, 100, null, null, null)),
                e("outputTypeTransaction", (c, code, p) -> DataSamples.outputTypeTransactionSample(c)),
                e("call payment", (c, code, p) -> ProcessTransactionCallSamples.paymentTransactionSample(c, amount(c, 800), null)),
                e("call paymentPromise", (c, code, p) -> ProcessTransactionCallSamples.paymentTransactionCallPromiseSample(c, amount(c, 850), null)),
                e("call paymentNonBlocking", (c, code, p) -> { ProcessTransactionCallSamples.paymentTransactionNonBlockingSample(c, amount(c, 900), null); return true; }),
                e("call paymentNonBlockingOnRequest", (c, code, p) -> { ProcessTransactionCallSamples.paymentTransactionNonBlockingOnRequestSample(c, amount(c, 950), null); return true; }),
                e("call paymentWithReceipt", (c, code, p) -> ProcessTransactionCallSamples.paymentTransactionWithReceiptSample(c, amount(c, 1990), null)),
                // refused before it has a request (no STORE_CARD privilege: failure 300), yet its end comes
                e("call paymentWithStoreCard", (c, code, p) -> { ProcessTransactionCallSamples.paymentTransactionWithStoreCardSample(c, amount(c, 1000), StoreCard.YES, null); return true; }),
                e("call paymentWithSurcharge", (c, code, p) -> ProcessTransactionCallSamples.paymentTransactionWithSurchargeSample(c, amount(c, 1000), true, null)),
                e("call cancellation", (c, code, p) -> ProcessTransactionCallSamples.cancellationTransactionSample(c, id(), null)),
                e("call refund", (c, code, p) -> ProcessTransactionCallSamples.refundTransactionSample(c, amount(c, 300), null)),
                e("call loyalty", (c, code, p) -> ProcessTransactionCallSamples.loyaltyTransactionSample(c, amount(c, 1500), null)),
                e("call processPending", (c, code, p) -> ProcessTransactionCallSamples.processPendingTransactionSample(c, id(), null)),
                e("call getTransaction", (c, code, p) -> GetTransactionCallSamples.getTransactionSample(c, id(), code)),
                e("call getReceipt", (c, code, p) -> GetTransactionCallSamples.getReceiptSample(c, id(), null, code)),
                e("call getTransactionWithReceipt", (c, code, p) -> GetTransactionCallSamples.getTransactionWithReceiptSample(c, id(), danish, code)),
                e("call getTransactions", (c, code, p) -> GetTransactionCallSamples.getTransactionsSample(c, null, null, null, code)),
                e("call getBatches", (c, code, p) -> GetTransactionCallSamples.getBatchesSample(c, code)), e(null, WAIT),
                e("suspend getTransaction", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getTransactionSample(c, id(), k))),
                e("suspend getTransactionOutcome", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getTransactionOutcomeSample(c, id(), k))),
                e("suspend getTransactionResult", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getTransactionResultSample(c, id(), k))),
                e("suspend getTransactionWithReceipt", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getTransactionWithReceiptSample(c, id(), danish, k))),
                e("suspend getReceipt", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getReceiptSample(c, id(), danish, k))),
                e("suspend getReceiptOutcome", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getReceiptOutcomeSample(c, id(), danish, k))),
                e("suspend getTransactions", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getTransactionsSample(c, null, null, null, k))),
                e("suspend getTransactionsOutcome", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getTransactionsOutcomeSample(c, null, null, null, k))),
                e("suspend getBatches", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getBatchesSample(c, k))), e(null, WAIT),
                e("suspend getBatchesOutcome", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getBatchesOutcomeSample(c, k))),
                e("suspend getEndOfDay", suspend((c, k) -> GetTransactionCallSuspendSamples.INSTANCE.getEndOfDaySample(c, 42L, null, null, null, danish, k))), e(null, WAIT));

        // Logins of other forms, more than 32 requests after the config group's last: the SDK refuses a login
        // while 3 that did not fail are among the client's last 32 requests. The wrong one fails.
        group("logins",
                e("wrongLoginRenbeza", (c, code, p) -> ProcessConfigSamples.INSTANCE.wrongLoginRenbezaSample(c, login(), code)),
                e("loginRenbezaPosAppEncryption", (c, code, p) -> ProcessConfigSamples.INSTANCE.loginRenbezaPosAppEncryptionSample(c,
                        "merchant".toCharArray(), "1234".toCharArray(), true, code)),
                e("loginRenbezaSdkEncryption", (c, code, p) -> ProcessConfigSamples.INSTANCE.loginRenbezaSdkEncryptionSample(c,
                        "merchant".toCharArray(), "1234".toCharArray(), true, code)));

        // The aborts come while the payment app waits for the card (its abort delay is under 2 s).
        group("aborts", e(null, (c, code, p) -> card(device, 3000)),
                e("abortPayment", (c, code, p) -> AbortProcessTransactionSamples.abortPaymentTransactionSample(c, amount(c, 1000), 2000)),
                e("abortRefund", (c, code, p) -> AbortProcessTransactionSamples.abortRefundTransactionSample(c, amount(c, 200), 2000)),
                e("abortLoyalty", (c, code, p) -> AbortProcessTransactionSamples.abortLoyaltyTransactionSample(c, amount(c, 1000), true)),
                e("abortCancellation", (c, code, p) -> AbortProcessTransactionSamples.abortCancellationTransactionSample(c, id(), 2000)),
                e("call abortPayment", (c, code, p) -> AbortProcessTransactionCallSamples.abortPaymentTransactionSample(c, amount(c, 1000), 2000)),
                e("call abortRefund", (c, code, p) -> AbortProcessTransactionCallSamples.abortRefundTransactionSample(c, amount(c, 200), 2000)),
                e("call abortLoyalty", (c, code, p) -> AbortProcessTransactionCallSamples.abortLoyaltyTransactionSample(c, amount(c, 1000), null, 2000)),
                e("call abortCancellation", (c, code, p) -> AbortProcessTransactionCallSamples.abortCancellationTransactionSample(c, id(), 2000)),
                e("suspend abortPayment", suspend((c, k) -> AbortProcessTransactionCallSuspendSamples.INSTANCE.abortPaymentTransactionSample(c, amount(c, 1000), 2000, k))),
                e("suspend abortPaymentOutcome", suspend((c, k) -> AbortProcessTransactionCallSuspendSamples.INSTANCE.abortPaymentTransactionOutcomeSample(c, amount(c, 1000), 2000, k))),
                e("suspend abortRefund", suspend((c, k) -> AbortProcessTransactionCallSuspendSamples.INSTANCE.abortRefundTransactionSample(c, amount(c, 200), 2000, k))),
                e("suspend abortRefundOutcome", suspend((c, k) -> AbortProcessTransactionCallSuspendSamples.INSTANCE.abortRefundTransactionOutcomeSample(c, amount(c, 200), 2000, k))),
                e("suspend abortLoyalty", suspend((c, k) -> AbortProcessTransactionCallSuspendSamples.INSTANCE.abortLoyaltyTransactionSample(c, amount(c, 1000), null, 2000, k))),
                e("suspend abortLoyaltyOutcome", suspend((c, k) -> AbortProcessTransactionCallSuspendSamples.INSTANCE.abortLoyaltyTransactionOutcomeSample(c, amount(c, 1000), null, 2000, k))),
                e("suspend abortCancellation", suspend((c, k) -> AbortProcessTransactionCallSuspendSamples.INSTANCE.abortCancellationTransactionSample(c, id(), 2000, k))),
                e("suspend abortCancellationOutcome", suspend((c, k) -> AbortProcessTransactionCallSuspendSamples.INSTANCE.abortCancellationTransactionOutcomeSample(c, id(), 2000, k))),
                e(null, (c, code, p) -> card(device, 0)));

        group("failure handling",
                e("transactionOnFailureCall", (c, code, p) -> { FailureHandlingSamples.transactionOnFailureCallSample(c); return true; }),
                e("transactionOnFailure", (c, code, p) -> { FailureHandlingSamples.transactionOnFailureSample(c, null); return true; }));

        group("request handling",
                e("appLocale", (c, code, p) -> { RequestHandlingSamples.appLocaleSample(c, danish); return true; }),
                e("appLocaleCall", (c, code, p) -> { RequestHandlingSamples.appLocaleCallSample(c, danish); return true; }),
                // the payment app holds the card a moment, and sends processing updates meanwhile
                e(null, (c, code, p) -> card(device, 300)),
                e("paymentWithProcessingUpdates", (c, code, p) -> RequestHandlingSamples.paymentTransactionWithProcessingUpdatesSample(c, amount(c, 2000), null)),
                e("posData", (c, code, p) -> { RequestHandlingSamples.posDataSample(c, null); return true; }));

        // one login more: the window of the last 32 requests holds the logins group's two
        group("logins", e("unlockRenbeza", (c, code, p) -> ProcessConfigSamples.INSTANCE.unlockRenbezaSample(c, login(), "1234".toCharArray(), code)));

        group("end", e(null, END));
        setUp.getClientManager().processed().forEach(processed -> seen.add(processed.getRequestId()));
        SampleRunner.INSTANCE.run(device.app, setUp.getClientOptions().getIntegrator(), SampleRunner.DisposeClient.NEVER, OutputTypes.JSON);
        Map<Long, Object> results = SampleRunner.INSTANCE.getRequestResults$renbeza_client_release();
        long end = System.currentTimeMillis() + 300_000;
        while (SampleRunner.INSTANCE.getHandler() != null && System.currentTimeMillis() < end) {
            device.pump();
            if (running != null && System.currentTimeMillis() - started > 40_000) {
                // a request that never ends: the run goes on without it
                running.result = "no end after 40 s";
                started = Long.MAX_VALUE / 2;
                SampleRunner.INSTANCE.scheduleNext(client, null);
            }
            // The device's clock goes on as time passes: what is posted with a delay (an abort) runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        boolean finished = SampleRunner.INSTANCE.getHandler() == null;

        for (Entry entry : entries) {
            System.out.printf("%-16s %-34s %s%n", entry.group, entry.name, outcome(entry, results));
        }
        if (!finished) {
            System.out.println("[samples] the run did not finish: " + SampleRunner.INSTANCE);
        }
        device.shutdown();
    }

    private static String outcome(Entry entry, Map<Long, Object> results) {
        if (!entry.ran) {
            return "not run";
        }
        StringBuilder out = new StringBuilder();
        for (Processed processed : entry.done) {
            out.append(out.length() == 0 ? "" : ", ").append(processed.getState());
        }
        Object result = results.get(entry.code) instanceof Failure ? results.get(entry.code) : entry.result;
        if (result instanceof FailureException) {
            result = ((FailureException) result).getFailure();
        }
        if (result instanceof Failure) {
            Failure failure = (Failure) result;
            out.append(out.length() == 0 ? "" : ": ").append("failure ").append(failure.getCode()).append(" ").append(failure.getMessage());
        } else if (result instanceof Throwable || result instanceof String) {
            out.append(out.length() == 0 ? "" : ": ").append(result instanceof String ? "" : "threw ").append(result);
        }
        // what a sample's own onProcessing logged of the payment app's processing updates
        long updates = entry.done.stream().mapToLong(processed -> org.robolectric.shadows.ShadowLog.getLogs().stream()
                .filter(item -> item.msg.contains(processed.getRequestId()) && item.msg.contains("Renbeza processing update:")).count()).sum();
        if (updates > 0) {
            out.append(" (onProcessing heard ").append(updates).append(" updates)");
        }
        return out.length() == 0 ? "no request" : out.toString();
    }
}
