package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import factory.ClientFactory;
import host.Device;
import io.renbeza.client.Client;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.LogOptions;
import io.renbeza.client.Renbeza;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.RenbezaTarget;
import io.renbeza.sandbox.SandboxApp;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's jobs (clientOrNew, client, clientForTarget, dispose) on the device with the payment app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {

    private Device device;

    @Before
    public void setUp() {
        ClientFactory.client = null;
        device = new Device(null);
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /** clientOrNew makes the process's client once; client() and a second clientOrNew give that one. */
    @Test
    public void clientOrNew_isTheProcessClient() {
        Client client = device.client(Log.DEBUG);
        assertSame(client, Renbeza.client());
        assertSame(client, device.client(Log.INFO));
    }

    @Test
    public void client_failsWithoutClient() {
        try {
            Renbeza.client();
            fail("a client without clientOrNew");
        } catch (FailureException e) {
            assertEquals("client does not exist", e.getFailure().getMessage());
        }
    }

    /** After dispose, the process has no client, and the next clientOrNew makes a new one. */
    @Test
    public void dispose_dropsTheClient() {
        Client client = device.client(Log.DEBUG);
        client.getClientManager().dispose();
        device.pump();
        assertNull(Renbeza.clientOrNull());
        Client next = device.client(Log.DEBUG);
        assertFalse(next == client);
    }

    /** clientForTarget finds the installed payment app among the targets and makes the client for the chosen options. */
    @Test
    public void clientForTarget_makesTheClientOfTheChosenTarget() {
        AtomicReference<Map<String, ? extends RenbezaTarget>> targets = new AtomicReference<>();
        AtomicReference<Client> made = new AtomicReference<>();
        AtomicReference<Failure> failure = new AtomicReference<>();
        Renbeza.clientForTarget(device.app, (context, found, answer) -> {
            targets.set(found);
            // the app's integrator, at the target found
            answer.invoke(new ClientOptions(context, new Integrator("TEST_INTEGRATOR_ID", "Example-Merchant",
                    "0123abcd".toCharArray(), new IntegratorEnvironment.JavaEnvironment(), found.values().iterator().next()),
                    null, null, new LogOptions(Log.DEBUG, null)));
        }, (client, fail) -> {
            made.set(client);
            failure.set(fail);
        });
        assertTrue("no answer", device.pumpUntil(() -> made.get() != null || failure.get() != null, 15000));
        assertNull(String.valueOf(failure.get()), failure.get());
        assertEquals(Collections.singletonMap(SandboxApp.PACKAGE, RenbezaTarget.SANDBOX), targets.get());
        assertSame(made.get(), Renbeza.client());
        assertEquals("TEST_INTEGRATOR_ID", made.get().getClientOptions().getIntegrator().getId());
    }
}
