package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import factory.ClientFactory;
import host.Device;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.Capabilities;
import io.renbeza.client.Failure;
import io.renbeza.client.RenbezaKey;
import io.renbeza.client.RenbezaKeyTypes;
import io.renbeza.client.config.ConfigFailures;
import io.renbeza.client.config.ConfigManager;
import io.renbeza.client.config.ConfigureAtRenbeza;
import io.renbeza.client.config.ConfigureRenbeza;
import io.renbeza.client.config.ConfigureRenbezaOnStore;
import io.renbeza.client.config.GetCapabilities;
import io.renbeza.client.config.GetRenbezaKey;
import io.renbeza.client.config.GetRuntime;
import io.renbeza.client.config.GetStore;
import io.renbeza.client.config.GetStores;
import io.renbeza.client.config.LoginAtRenbeza;
import io.renbeza.client.config.LoginRenbeza;
import io.renbeza.client.config.LoginRenbezaOnCredentials;
import io.renbeza.client.domain.DomainUtilKt;
import io.renbeza.client.domain.Store;
import io.renbeza.sandbox.SandboxState;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The config manager's jobs, from the client that the program creates, against the
 * payment app stand-in (launch: PaymentAppBindTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {

    private Device device;
    private ConfigManager manager;

    @Before
    public void setUp() {
        ClientFactory.client = null;
        device = new Device(null);
        manager = device.client(Log.DEBUG).getConfigManager();
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /** What a call's callback heard. */
    static final class Heard<T> implements CallerCallback<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<Failure> failure = new AtomicReference<>();

        @Override
        public void invoke(T result, Failure fail) {
            failure.set(fail);
            value.set(result);
        }
    }

    /**
     * Makes the call on a thread of its own (a call that returns its request waits for it, which
     * the main thread may not) and pumps the device until the callback hears.
     */
    private <T> Heard<T> call(Function<Heard<T>, Object> call) {
        Heard<T> heard = new Heard<>();
        new Thread(() -> call.apply(heard)).start();
        assertTrue("no answer", device.pumpUntil(() -> heard.value.get() != null || heard.failure.get() != null, 15000));
        return heard;
    }

    private <T> T value(Function<Heard<T>, Object> call) {
        Heard<T> heard = call(call);
        assertNull(String.valueOf(heard.failure.get()), heard.failure.get());
        return heard.value.get();
    }

    /** A login whose credentials the POS app encrypts itself with the payment app's key. */
    private void loginJob() {
        assertEquals(Boolean.TRUE, this.<Boolean>value(cb -> LoginRenbeza.call(manager,
                (LoginRenbezaOnCredentials) (request, state, key, credentials) -> credentials.invoke(request,
                        DomainUtilKt.usernamePasswordOf("merchant".toCharArray(), key.encrypt("1234".toCharArray()), key, true, null)),
                cb)));
    }

    /** The account of the app's integrator at the payment app. */
    private SandboxState.Account account() {
        return device.paymentApp.state.account("TEST_INTEGRATOR_ID", "Example-Merchant", null);
    }

    @Test
    public void login() {
        loginJob();
        assertTrue(account().authenticated);
    }

    /** Credentials with an empty username and password are refused as a wrong login. */
    @Test
    public void emptyCredentialsAreRefused() {
        Heard<Boolean> heard = call(cb -> LoginRenbeza.call(manager,
                DomainUtilKt.usernamePasswordOf(new char[0], new char[0], true, null), cb));
        assertEquals(String.valueOf(heard.failure.get()), ConfigFailures.LOGIN_INVALID_CREDENTIALS, heard.failure.get().getCode());
        assertFalse(account().authenticated);
    }

    @Test
    public void loginAt() {
        assertEquals(Boolean.TRUE, this.<Boolean>value(cb -> LoginAtRenbeza.call(manager, cb)));
    }

    @Test
    public void configure() {
        loginJob();
        Store store = this.<Store>value(cb -> ConfigureRenbeza.call(manager, "Example-Merchant", cb));
        assertEquals("Example-Merchant", store.getName());
        assertEquals(store.getId(), account().linked.id);
    }

    /** A configure that names no store: onStore is handed the account's stores and the one it picks is linked. */
    @Test
    public void configureLetsThePosChooseTheStore() {
        loginJob();
        AtomicReference<List<? extends Store>> offered = new AtomicReference<>();
        Store store = this.<Store>value(cb -> ConfigureRenbeza.call(manager, (ConfigureRenbezaOnStore) (request, stores, choose) -> {
            offered.set(stores);
            choose.invoke(request, stores.get(0).getAcquirerStoreId());
        }, cb));
        assertEquals(1, offered.get().size());
        assertEquals("Example-Merchant", offered.get().get(0).getName());
        assertEquals(store.getId(), account().linked.id);
    }

    @Test
    public void configureAt() {
        loginJob();
        Store store = this.<Store>value(cb -> ConfigureAtRenbeza.call(manager, cb));
        assertEquals("Example-Merchant", store.getName());
    }

    @Test
    public void getStore() {
        loginJob();
        this.<Store>value(cb -> ConfigureRenbeza.call(manager, "Example-Merchant", cb));
        Store store = this.<Store>value(cb -> GetStore.call(manager, cb));
        assertEquals("Example-Merchant", store.getAcquirerStoreId());
    }

    @Test
    public void getStores() {
        loginJob();
        List<Store> stores = value(cb -> GetStores.call(manager, cb));
        assertEquals(1, stores.size());
    }

    @Test
    public void getCapabilities() {
        loginJob();
        Capabilities capabilities = value(cb -> GetCapabilities.call(manager, cb));
        assertEquals(String.valueOf(capabilities), Boolean.TRUE, capabilities.getAuthenticated());
    }

    @Test
    public void getRuntime() {
        loginJob();
        List<String> runtime = value(cb -> GetRuntime.call(manager, cb));
        assertTrue(String.valueOf(runtime), runtime.contains("merchant: Example-Merchant"));
    }

    @Test
    public void getRenbezaKey() {
        loginJob();
        RenbezaKey key = value(cb -> GetRenbezaKey.call(manager, (CallerCallback) cb));
        assertEquals(RenbezaKeyTypes.PASSWORD, key.getType());
        assertEquals("RSA", key.getPublicKey().getAlgorithm());
    }

    // Rules

    /** Before login the account holds LOGIN only: the client refuses configure (CONFIG_ADMIN) itself. */
    @Test
    public void configureBeforeLogin_missingPrivileges() {
        Heard<Store> heard = call(cb -> ConfigureRenbeza.call(manager, "Example-Merchant", cb));
        assertEquals(300, heard.failure.get().getCode());
        assertEquals("!CONFIG_ADMIN", heard.failure.get().getMessage());
        assertNull(account().linked);
    }

    /** Configure links the store: the capabilities that follow carry it and its terminal. */
    @Test
    public void configure_linksStoreIntoCapabilities() {
        loginJob();
        this.<Store>value(cb -> ConfigureRenbeza.call(manager, "Example-Merchant", cb));
        Capabilities capabilities = this.<Capabilities>value(cb -> GetCapabilities.call(manager, cb));
        assertEquals("Example-Merchant", capabilities.getStore().getName());
        assertEquals("T000001", capabilities.getTerminalId());
    }

    /** The sample picks from the stores by name: its "NO_MATCH:" marker only forbids a fallback, the store that it names is still configured. */
    @Test
    public void configureSample_noMatchMarkerStillFindsTheNamedStore() {
        loginJob();
        new Thread(() -> io.renbeza.client.samples.ProcessConfigSamples.INSTANCE.configureRenbezaSample(
                device.client(Log.DEBUG), null, "NO_MATCH:Example-Merchant", false, null, 777)).start();
        assertTrue(device.pumpUntil(() -> account().linked != null, 15000));
        assertEquals("Example-Merchant", account().linked.name);
    }
}
