package app.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import factory.ClientFactory;
import host.Device;
import io.renbeza.client.Client;
import io.renbeza.client.FailureException;
import io.renbeza.client.Outcome;
import io.renbeza.client.Readiness;
import io.renbeza.client.Request;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.RequestState;
import io.renbeza.client.SuspendKt;
import io.renbeza.client.config.ConfigActionsSuspendKt;
import io.renbeza.client.config.GetRuntime;
import io.renbeza.client.config.LaunchRenbeza;
import io.renbeza.client.config.LoginAtRenbeza;
import io.renbeza.client.transaction.GetBatches;
import io.renbeza.client.transaction.TransactionActionsSuspendKt;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Dispatchers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Request handling: options, abort, timeouts, failure handlers, the suspend forms. */
@RunWith(RobolectricTestRunner.class)
public class RequestHandlingTest {

    private Device device;
    private Client client;

    @Before
    public void setUp() {
        ClientFactory.client = null;
        device = new Device(null);
        client = device.client(Log.DEBUG);
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /** Starts a suspend call in a coroutine off the main thread; the device's main looper keeps going. */
    @SuppressWarnings("unchecked")
    private <T> Deferred<T> start(Function2<CoroutineScope, Continuation<? super T>, Object> call) {
        return (Deferred<T>) BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (Function2) call);
    }

    /** The value of the call, or its exception. */
    private <T> Object await(Deferred<T> call) {
        assertTrue("no answer", device.pumpUntil(call::isCompleted, 15000));
        Throwable error = call.getCompletionExceptionOrNull();
        return error != null ? error : call.getCompleted();
    }

    private <T> Object await(Function2<CoroutineScope, Continuation<? super T>, Object> call) {
        return await(start(call));
    }

    /** The payment app answers the request-id exchange, then holds the request's message: it stays processing. */
    private void held() {
        assertTrue(device.pumpUntil(() -> !shadowOf(device.paymentApp.thread.getLooper()).isIdle(), 10000));
        shadowOf(device.paymentApp.thread.getLooper()).runOneTask();
        assertTrue(device.pumpUntil(() -> client.getConfigManager().getProcessing(), 10000));
    }

    /** The options of a request are set before it is processed; once it is, a change is refused (310, 240). */
    @Test
    public void optionsLockedOnceProcessed() {
        RequestStateRulesTest.Launch action = new RequestStateRulesTest.Launch();
        AtomicReference<Request> made = new AtomicReference<>();
        assertTrue(client.getConfigManager().requestFor(action, null, made::set));
        assertTrue(device.pumpUntil(() -> made.get() != null, 10000));
        RequestOptions options = client.getConfigManager().options(made.get());
        options.setAppLocale(Locale.GERMANY);
        assertTrue(made.get().process());
        assertTrue(device.pumpUntil(() -> !action.results.isEmpty() || !action.failures.isEmpty(), 10000));
        assertEquals(action.failures.toString(), RequestState.SUCCEEDED, made.get().getState());
        assertEquals(Locale.GERMANY, options.getAppLocale());
        try {
            options.setAppLocale(Locale.FRANCE);
            fail("options changed after processing");
        } catch (FailureException e) {
            assertEquals(310, e.getFailure().getCode());
            assertEquals(Integer.valueOf(240), e.getFailure().getDetailedCode());
        }
    }

    /** The suspend form of a config action throws its failure: GetRuntime needs CONFIG, which comes with login (300, 111). */
    @Test
    public void suspendCallThrowsFailure() {
        Object error = await((scope, cont) -> ConfigActionsSuspendKt.call(GetRuntime.Caller, client.getConfigManager(), null, cont));
        assertTrue(String.valueOf(error), error instanceof FailureException);
        assertEquals(300, ((FailureException) error).getFailure().getCode());
        assertEquals(Integer.valueOf(111), ((FailureException) error).getFailure().getDetailedCode());
    }

    /** A suspend form with request options: the locale goes to the request's options. */
    @Test
    public void suspendCallWithOptions() {
        Object launched = await((scope, cont) -> ConfigActionsSuspendKt.call(LaunchRenbeza.Caller, client.getConfigManager(), Locale.ITALY, null, cont));
        assertEquals(Boolean.TRUE, launched);
    }

    /**
     * A payment app that takes no request: the request-id exchange gets no answer within the
     * channel's 25 s, and the suspend call fails with TIMEOUT (600).
     */
    @Test
    public void suspendCallTimedOut() {
        await((scope, cont) -> SuspendKt.connect(client.getClientManager(), cont));
        shadowOf(device.paymentApp.thread.getLooper()).pause();
        Deferred<Object> call = start((scope, cont) -> ConfigActionsSuspendKt.call(LaunchRenbeza.Caller, client.getConfigManager(), null, null, cont));
        assertTrue(device.pumpUntil(() -> !shadowOf(device.paymentApp.thread.getLooper()).isIdle(), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Object error = await(call);
        assertTrue(String.valueOf(error), error instanceof FailureException);
        assertEquals(600, ((FailureException) error).getFailure().getCode());
    }

    /** A coroutine that awaits a request and is aborted: the job ends, and so does its request. */
    @Test
    public void suspendCallAborted() {
        await((scope, cont) -> SuspendKt.connect(client.getClientManager(), cont));
        shadowOf(device.paymentApp.thread.getLooper()).pause();
        Deferred<Object> call = start((scope, cont) -> ConfigActionsSuspendKt.call(LaunchRenbeza.Caller, client.getConfigManager(), null, null, cont));
        held();
        assertTrue(SuspendKt.abort(call, 7, "stop"));
        Object error = await(call);
        assertTrue(String.valueOf(error), error instanceof java.util.concurrent.CancellationException);
        // The request's abort goes to the payment app, which answers it once it runs again.
        shadowOf(device.paymentApp.thread.getLooper()).unPause();
        assertTrue(device.pumpUntil(() -> !client.getConfigManager().getProcessing(), 10000));
        assertFalse(SuspendKt.abort(call, 8, null));
    }

    /**
     * An action that leaves its failures to the failure handler (Action's default onFailure) and is
     * not retried (LoginAtRenbeza): the failure of its request goes to the client's failure handler.
     * The request is aborted before it is processed: nobody logs in.
     */
    @Test
    public void failureHandledByTheClient() {
        List<Object[]> handled = new CopyOnWriteArrayList<>();
        client = client.getClientManager().withOptions(client.getClientOptions().builder()
                .failureHandler((manager, request, failure) -> handled.add(new Object[]{request, failure})).build());
        AtomicReference<Request> made = new AtomicReference<>();
        LoginAtRenbeza action = new LoginAtRenbeza() {
            @Override
            public boolean getForce() {
                return false;
            }

            @Override
            public void onSuccess(Request request, Boolean value) {
            }
        };
        assertTrue(client.getConfigManager().requestFor(action, null, made::set));
        assertTrue(device.pumpUntil(() -> made.get() != null, 10000));
        assertTrue(made.get().abort(7, "stop"));
        assertTrue(device.pumpUntil(() -> !handled.isEmpty(), 10000));
        assertEquals(made.get(), handled.get(0)[0]);
        assertEquals(RequestState.ABORTED, made.get().getState());
    }

    /** The client's suspend forms: connect gives the capabilities, readiness the state of the client. */
    @Test
    public void clientSuspendForms() {
        Object connected = await((scope, cont) -> SuspendKt.connect(client.getClientManager(), cont));
        assertNull(String.valueOf(((Outcome<?>) connected).failure), ((Outcome<?>) connected).failure);
        Object readiness = await((scope, cont) -> SuspendKt.readiness(client.getClientManager(), cont));
        Readiness ready = (Readiness) ((Outcome<?>) readiness).result;
        assertNotNull(String.valueOf(((Outcome<?>) readiness).failure), ready);
        assertFalse(ready.getAuthenticated());
        assertEquals(Boolean.FALSE, await((scope, cont) -> SuspendKt.authenticated(client.getClientManager(), cont)));
    }

    /** The suspend requestFor gives the request, unprocessed; processed, it ends as its action's does. */
    @Test
    public void suspendRequestFor() {
        RequestStateRulesTest.Launch action = new RequestStateRulesTest.Launch();
        Object outcome = await((scope, cont) -> SuspendKt.requestFor(client.getConfigManager(), action, null, cont));
        Request request = (Request) ((Outcome<?>) outcome).result;
        assertNotNull(String.valueOf(((Outcome<?>) outcome).failure), request);
        assertEquals(RequestState.CREATED, request.getState());
        assertTrue(request.process());
        assertTrue(device.pumpUntil(() -> !action.results.isEmpty() || !action.failures.isEmpty(), 10000));
        assertEquals(action.failures.toString(), RequestState.SUCCEEDED, request.getState());
    }

    /** A transaction action's catching suspend form: refused before login, as a failure in the outcome. */
    @Test
    public void transactionSuspendCallCatchingFails() {
        Object outcome = await((scope, cont) -> TransactionActionsSuspendKt.callCatching(GetBatches.Caller, client, null, cont));
        assertNull(((Outcome<?>) outcome).result);
        assertEquals(300, ((Outcome<?>) outcome).failure.getCode());
    }
}
