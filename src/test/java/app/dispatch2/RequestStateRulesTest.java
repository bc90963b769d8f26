package app.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import factory.ClientFactory;
import host.Device;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.RequestState;
import io.renbeza.client.config.LaunchRenbeza;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The state rules of a request (LaunchRenbeza, answered by the payment app stand-in). */
@RunWith(RobolectricTestRunner.class)
public class RequestStateRulesTest {

    private Device device;
    private Client client;

    /** The action: records what its request ends with. */
    static final class Launch implements LaunchRenbeza {
        final List<Object> results = new CopyOnWriteArrayList<>();
        final List<Failure> failures = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(Request request, Boolean value) {
            results.add(value);
        }

        @Override
        public void onFailure(Manager<?> manager, Request request, Failure failure) {
            failures.add(failure);
        }
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    @Before
    public void setUp() {
        ClientFactory.client = null;
        device = new Device(null);
        client = device.client(Log.DEBUG);
    }

    /** A request for the action, created and handed over unprocessed. */
    private Request create(Launch action) {
        AtomicReference<Request> made = new AtomicReference<>();
        assertTrue(client.getConfigManager().requestFor(action, null, made::set));
        assertTrue("no request", device.pumpUntil(() -> made.get() != null, 10000));
        return made.get();
    }

    @Test
    public void processedTwice() {
        Launch action = new Launch();
        Request request = create(action);
        device.pump();
        assertEquals(RequestState.CREATED, request.getState());
        assertNull(request.getProcessed());
        // The payment app holds its answer back, so the request stays in processing.
        shadowOf(device.paymentApp.thread.getLooper()).pause();
        assertTrue(request.process());
        assertEquals(RequestState.PROCESSING, request.getState());
        assertNotNull(request.getProcessed());
        // The second time is refused (it has left CREATED): false, and the request fails as
        // invalid (310, detail 168).
        assertFalse(request.process());
        assertTrue(device.pumpUntil(() -> !action.failures.isEmpty(), 10000));
        assertEquals(310, action.failures.get(0).getCode());
        assertEquals(Integer.valueOf(168), action.failures.get(0).getDetailedCode());
        assertEquals(RequestState.FAILED, request.getState());
        assertTrue(action.results.isEmpty());
    }

    @Test
    public void abortedBeforeProcessing() {
        Launch action = new Launch();
        Request request = create(action);
        assertNull(request.getAbortAttempted());
        assertTrue(request.abort(7, null));
        assertTrue(request.getAbortAttempted() > 0);
        // Only the first attempt counts.
        assertFalse(request.abort(8, null));
        assertTrue(device.pumpUntil(() -> request.getState().getFinal(), 10000));
        assertEquals(RequestState.ABORTED, request.getState());
        // Its final callbacks done (on the client's thread), the request lets go of its manager:
        // processing it then fails (330, 91).
        assertTrue(device.pumpUntil(() -> ((RequestImpl) request).getDisposed(), 10000));
        try {
            request.process();
            fail("an aborted request processed");
        } catch (io.renbeza.client.FailureException e) {
            assertEquals(330, e.getFailure().getCode());
            assertEquals(Integer.valueOf(91), e.getFailure().getDetailedCode());
        }
        assertTrue(action.results.isEmpty());
    }

    @Test
    public void abortedAfterProcessing() {
        Launch action = new Launch();
        Request request = create(action);
        assertTrue(request.process());
        assertTrue(device.pumpUntil(() -> !action.results.isEmpty() || !action.failures.isEmpty(), 15000));
        assertEquals(action.failures.toString(), RequestState.SUCCEEDED, request.getState());
        // A finished request is not aborted; the attempt is kept, negative.
        assertFalse(request.abort(7, null));
        assertTrue(request.getAbortAttempted() < 0);
        assertEquals(RequestState.SUCCEEDED, request.getState());
    }

    @Test
    public void timedOut() {
        Launch action = new Launch();
        Request request = create(action);
        device.pump();
        // The payment app takes the request and does not answer it.
        android.os.Looper sandbox = device.paymentApp.thread.getLooper();
        assertNotNull(sandbox);
        shadowOf(sandbox).pause();
        assertTrue(request.process());
        device.pump();
        assertEquals(RequestState.PROCESSING, request.getState());
        // Past the action's 35 s request timeout, the request fails with TIMEOUT (600).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(40));
        assertTrue(device.pumpUntil(() -> request.getState().getFinal() && !action.failures.isEmpty(), 5000));
        assertEquals(RequestState.FAILED, request.getState());
        assertEquals(1, action.failures.size());
        assertEquals(600, action.failures.get(0).getCode());
        assertTrue(action.results.isEmpty());
    }
}
