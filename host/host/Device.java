// The device that the app runs on here: Robolectric stands in for Android. It has the payment app
// stand-in installed (host.PaymentApp), boots (sending BOOT_COMPLETED), creates the launcher activity
// as the launcher would, creates and destroys the
// app's service when the app starts, binds and stops it, starts the activities that the app asks
// for, and keeps the main looper going. The start (host.Start) and the tests drive the app through it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import app.transaction.SupportUtils;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.Client;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.Failure;
import io.renbeza.client.LogOptions;
import io.renbeza.client.Renbeza;
import io.renbeza.client.config.ConfigureRenbeza;
import io.renbeza.client.config.LoginRenbeza;
import io.renbeza.client.config.LoginRenbezaOnCredentials;
import io.renbeza.client.domain.DomainUtilKt;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.RenbezaTarget;
import io.renbeza.client.domain.Store;
import io.renbeza.sandbox.SandboxApp;
import io.renbeza.sandbox.ServerService;

import sk.meldelor.remoteterminal.ActivityHttpServer;
import sk.meldelor.remoteterminal.HttpServerService;
import sk.meldelor.remoteterminal.R;

public final class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);
    private final Intent serverIntent = new Intent(app, HttpServerService.class);
    private ServiceController<HttpServerService> server;
    private boolean serverCreated;
    private ActivityController<ActivityHttpServer> screen;
    private Menu menu;
    public final List<Activity> started = new ArrayList<>();
    private ActivityController<? extends Activity> topController;
    public final List<RuntimeException> crashes = new ArrayList<>();
    public final ServerService paymentApp;
    private final PrintStream echo;
    private int printed;

    /** A device with the app and the payment app installed; echo, when given, gets what the output view shows. */
    public Device(PrintStream echo) {
        this.echo = echo;
        // The device's screen is locked, as a terminal's is while it waits.
        shadowOf((android.app.KeyguardManager) app.getSystemService(android.content.Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        // As on a device, the app has an install source (the SDK reads its installer).
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        // As on a device: unbinding does not call onServiceDisconnected.
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        paymentApp = PaymentApp.install(app);
        newServer();
    }

    /** The service object exists before it is created, so that a bind made with the start finds it. */
    private void newServer() {
        server = Robolectric.buildService(HttpServerService.class, serverIntent);
        serverCreated = false;
        shadow.setComponentNameAndServiceForBindServiceForIntent(serverIntent,
                new ComponentName(app, HttpServerService.class), server.get().onBind(serverIntent));
    }

    /**
     * The SDK client of the app's process, made with a test integrator of the device's own: the app's
     * ClientOptionsFactory holds placeholder credentials that the SDK refuses (README). The app's
     * Renbeza.clientOrNew then gets this client. The stand-in accepts any integrator.
     */
    public Client client(int logLevel) {
        return Renbeza.clientOrNew((java.util.concurrent.Callable<ClientOptions>) () -> new ClientOptions(app,
                new Integrator("TEST_INTEGRATOR_ID", "Example-Merchant", "0123abcd".toCharArray(),
                        new IntegratorEnvironment.JavaEnvironment(), RenbezaTarget.ANY),
                null, null, new LogOptions(logLevel, null)));
    }

    /** The merchant's login at the payment app: a setting of the device, not of the app. */
    public String merchantUser = "merchant";
    public String merchantPassword = "1234";

    /**
     * The merchant's one-time set-up of the payment app on this terminal, through the SDK's config
     * manager: log in (the payment app asks for the credentials: the device's merchant login) and
     * link the merchant's store. Returns the failure of a step, or null once both are done.
     */
    public Failure merchantSetUp(Client client) {
        Object loggedIn = this.<Boolean>answer(callback -> LoginRenbeza.call(client.getConfigManager(),
                (LoginRenbezaOnCredentials) (request, state, key, credentials) -> credentials.invoke(request,
                        DomainUtilKt.usernamePasswordOf(merchantUser.toCharArray(), merchantPassword.toCharArray(), true, null)),
                callback));
        if (loggedIn == null) {
            throw new IllegalStateException("the payment app did not answer the login");
        }
        if (!(loggedIn instanceof Boolean)) {
            return (Failure) loggedIn;
        }
        Object store = this.<Store>answer(callback -> ConfigureRenbeza.call(client.getConfigManager(),
                client.getClientOptions().getIntegrator().getMerchant(), callback));
        if (store == null) {
            throw new IllegalStateException("the payment app did not answer the store");
        }
        return store instanceof Failure ? (Failure) store : null;
    }

    /**
     * Makes an SDK call on a thread of its own (a call waits for its request id, which the SDK won't
     * do on main) and pumps until its callback hears: the result, the failure, or null after 15 s.
     */
    private <T> Object answer(java.util.function.Consumer<CallerCallback<T>> call) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        new Thread(() -> call.accept((T result, Failure failure) -> outcome.set(failure != null ? failure : result))).start();
        pumpUntil(() -> outcome.get() != null, 15000);
        return outcome.get();
    }

    /** Android's boot: BOOT_COMPLETED goes to the receivers that ask for it. */
    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump();
    }

    /** The launcher starts the app's main activity. */
    public ActivityHttpServer launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, ActivityHttpServer.class));
        screen = Robolectric.buildActivity(ActivityHttpServer.class, main).create();
        services();
        screen.start().postCreate(null).resume().visible();
        pump();
        return screen.get();
    }

    public ActivityHttpServer screen() {
        return screen.get();
    }

    public HttpServerService service() {
        return serverCreated ? server.get() : null;
    }

    /** A tap on an item of the screen's options menu (made by the activity, as the system has it made). */
    public void menu(int id) {
        if (menu == null) {
            menu = new PopupMenu(screen.get(), screen.get().getWindow().getDecorView()).getMenu();
            screen.get().onCreateOptionsMenu(menu);
        }
        screen.get().onOptionsItemSelected(menu.findItem(id));
        services();
        pump();
    }

    /** Runs what is due on the main looper and answers what the app asked of the system. */
    public void pump() {
        for (int round = 0; round < 10; round++) {
            services();
            boolean more = activities();
            shadowOf(Looper.getMainLooper()).idle();
            echo();
            if (!more && shadow.peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Pumps until the condition holds or the time is up; false when the time ran out. */
    public boolean pumpUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private void services() {
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            if (!isServer(intent)) {
                continue;
            }
            if (!serverCreated) {
                server.create();
                serverCreated = true;
            }
            server.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            if (isServer(intent) && serverCreated) {
                server.destroy();
                newServer();
            }
        }
    }

    private boolean isServer(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && component.getClassName().equals(HttpServerService.class.getName());
    }

    /** Creates the activities that were started since the last look; true when there were any. */
    @SuppressWarnings("unchecked")
    private boolean activities() {
        boolean any = false;
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            any = true;
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(SandboxApp.PACKAGE)) {
                topController = Robolectric.buildActivity(SandboxApp.LAUNCHER_CLASS, intent);
                started.add(topController.setup().get());
                continue;
            }
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            Activity top = started.isEmpty() ? null : started.get(started.size() - 1);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top != null && !top.isDestroyed()
                    && top.getComponentName().equals(component)) {
                // As Android does: the activity on top gets the intent instead of a new instance (a
                // finish that it asked for since is carried out after the start that came first).
                topController.newIntent(intent);
                continue;
            }
            try {
                Class<? extends Activity> type =
                        (Class<? extends Activity>) Class.forName(component.getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                started.add(controller.setup().get());
                topController = controller;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no activity " + component, e);
            } catch (RuntimeException e) {
                // As on a device, an activity that throws while it starts is gone; the rest runs on.
                crashes.add(e);
                System.err.println("[device] " + component.getShortClassName() + " stopped: " + e);
            }
        }
        return any;
    }

    /**
     * Stops what the app's process runs, as the system does when the device stops: the app's
     * service, the SDK client and its connection, and the payment app's service.
     */
    public void shutdown() {
        if (screen != null && screen.get().server != null
                && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isApiServerStarted", false)) {
            // switched off from the screen first, which lets go of its output view: the server's threads post to it no more
            menu(R.id.action_api_server);
        }
        if (serverCreated) {
            server.destroy();
            newServer();
        }
        // A payment app held back answers again.
        shadowOf(paymentApp.thread.getLooper()).unPause();
        try {
            Renbeza.client().getClientManager().dispose();
        } catch (RuntimeException noClient) {
            // no client was made
        }
        SupportUtils.disposeAll();
        factory.ClientFactory.client = null;
        pump();
        paymentApp.onDestroy();
    }

    /** The text of the screen's output view. */
    public String output() {
        TextView view = screen == null ? null : screen.get().outputView;
        return view == null ? "" : view.getText().toString();
    }

    private void echo() {
        if (echo == null) {
            return;
        }
        String text = output();
        if (text.length() < printed) {
            printed = 0;
        }
        if (text.length() > printed) {
            echo.print(text.substring(printed));
            echo.flush();
            printed = text.length();
        }
    }
}
