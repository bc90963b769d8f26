package app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import factory.ClientFactory;
import host.Device;
import io.renbeza.client.Client;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.Failure;
import io.renbeza.client.LogOptions;
import io.renbeza.client.Renbeza;
import io.renbeza.client.config.LaunchRenbeza;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.RenbezaTarget;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 11: a client finds and binds the payment app's service and a reply reaches its request. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAppBindTest {

    private Device device;

    /** The client and its connection are the process's: dispose them for the next test. */
    @After
    public void tearDown() {
        try {
            Renbeza.client().getClientManager().dispose();
        } finally {
            app.transaction.SupportUtils.disposeAll();
            ClientFactory.client = null;
            device.pump();
            device.paymentApp.onDestroy();
        }
    }

    @Before
    public void setUp() {
        ClientFactory.client = null;
        device = new Device(null);
    }

    static Client client() {
        Application app = RuntimeEnvironment.getApplication();
        return Renbeza.clientOrNew((java.util.concurrent.Callable<ClientOptions>) () -> new ClientOptions(app,
                new Integrator("TEST_INTEGRATOR_ID", "Example-Merchant", "0123abcd".toCharArray(),
                        new IntegratorEnvironment.JavaEnvironment(), RenbezaTarget.ANY),
                null, null, new LogOptions(Log.DEBUG, null)));
    }

    /** LaunchRenbeza goes to the stand-in's service, which opens its launcher; its true reaches the callback. */
    @Test
    public void launchReplyReachesItsRequest() {
        Client client = client();
        AtomicReference<Boolean> result = new AtomicReference<>();
        AtomicReference<Failure> failure = new AtomicReference<>();
        boolean asked = LaunchRenbeza.call(client.getConfigManager(), null, null, (value, fail) -> {
            result.set(value);
            failure.set(fail);
        });
        assertTrue(asked);
        assertTrue("no answer", device.pumpUntil(() -> result.get() != null || failure.get() != null, 15000));
        assertNull(String.valueOf(failure.get()), failure.get());
        assertEquals(Boolean.TRUE, result.get());
        assertEquals(1, device.paymentApp.state.sessionCount());
        // What it answered about happened: its launcher screen was started.
        assertTrue(device.pumpUntil(() -> device.started.stream()
                .anyMatch(a -> a instanceof io.renbeza.sandbox.LauncherActivity), 5000));
    }
}
