// The start: runs the app on the Robolectric device (host.Device) until it is stopped. The merchant
// has set the payment app up (host.Device.merchantSetUp, with the app's SDK client); it boots the
// device, opens the launcher activity, switches the API server on from its menu item when it is off,
// and prints what the output view shows. Lines typed on standard input tap the menu items:
// "server" (switch the API server on or off), "clear", "log"; "quit" stops.
package host;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.domain.Integrator;

import sk.meldelor.remoteterminal.R;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line.trim());
                }
            } catch (Exception ignored) {
                // no more input: the device runs on until it is stopped
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        Device device = new Device(System.out);
        Client client = device.client(Log.INFO);
        Failure setUp = device.merchantSetUp(client);
        if (setUp != null) {
            System.out.println("[device] payment app not set up: " + setUp);
        }
        device.boot();
        device.launch();
        if (!PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("isApiServerStarted", false)) {
            device.menu(R.id.action_api_server);
        }
        System.out.println("[device] app started; API server on port 7501; type server, clear, log or quit");
        Integrator integrator = client.getClientOptions().getIntegrator();
        List<String> offloaded = device.paymentApp.state.account(integrator.getId(), integrator.getMerchant(), null).offloaded;
        int printed = 0;
        while (true) {
            String command = commands.poll();
            if ("quit".equals(command)) {
                return;
            } else if ("server".equals(command)) {
                device.menu(R.id.action_api_server);
            } else if ("clear".equals(command)) {
                device.menu(R.id.action_clear);
            } else if ("log".equals(command)) {
                device.menu(R.id.action_show_log);
            }
            device.pump();
            if (offloaded.size() > printed) {
                printed = offloaded.size();
                System.out.println("[payment app] " + printed + " lines of the SDK's log offloaded to it");
            }
            // The device's clock goes on as time passes: what is posted with a delay (the log offload) runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
