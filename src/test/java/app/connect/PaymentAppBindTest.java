package app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import factory.ClientFactory;
import host.Device;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.config.LaunchRenbeza;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A client finds and binds the payment app's service and a reply reaches its request. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAppBindTest {

    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    @Before
    public void setUp() {
        ClientFactory.client = null;
        device = new Device(null);
    }

    /** LaunchRenbeza goes to the stand-in's service, which opens its launcher; its true reaches the callback. */
    @Test
    public void launchReplyReachesItsRequest() {
        Client client = device.client(Log.DEBUG);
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

    /** After the payment app's process dies (its service disconnects), the next request binds again and is answered. */
    @Test
    public void requestAfterRemoteDisconnectIsAnswered() {
        Client client = device.client(Log.DEBUG);
        assertEquals(Boolean.TRUE, launch(client));
        android.content.ServiceConnection bound = org.robolectric.Shadows.shadowOf(device.app).getBoundServiceConnections().get(0);
        bound.onServiceDisconnected(new android.content.ComponentName("io.renbeza.sandbox", "io.renbeza.ServerService"));
        device.pump();

        assertEquals(Boolean.TRUE, launch(client));
        assertEquals(2, device.paymentApp.state.sessionCount());
    }

    private Boolean launch(Client client) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        LaunchRenbeza.call(client.getConfigManager(), null, null, (value, fail) -> outcome.set(fail != null ? fail : value));
        assertTrue("no answer", device.pumpUntil(() -> outcome.get() != null, 15000));
        return outcome.get() instanceof Boolean ? (Boolean) outcome.get() : null;
    }
}
