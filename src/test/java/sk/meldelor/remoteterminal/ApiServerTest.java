package sk.meldelor.remoteterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import host.Device;
import io.renbeza.sandbox.Ledger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API server screen, its service and the HTTP exchange, on the device as the start runs them. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {

    private final Device device = new Device(null);

    @After
    public void stop() {
        device.shutdown();
    }

    private boolean serverOn() {
        return PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("isApiServerStarted", false);
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 7501)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends one request to port 7501 while the device runs, and returns the whole answer. */
    private String post(String body) {
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket("127.0.0.1", 7501)) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("POST /pay HTTP/1.1\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                in.transferTo(read);
                return read.toString("UTF-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(device.pumpUntil(answer::isDone, 10000));
        return answer.join();
    }

    @Test
    public void menuSwitchesTheServerOnAndOff() {
        device.launch();
        device.menu(R.id.action_api_server);
        assertTrue(serverOn());
        assertTrue(device.pumpUntil(ApiServerTest::listening, 5000));

        device.menu(R.id.action_api_server);
        assertFalse(serverOn());
        assertTrue(device.pumpUntil(() -> !listening(), 5000));

        device.menu(R.id.action_api_server);
        assertTrue(device.pumpUntil(ApiServerTest::listening, 5000));
    }

    @Test
    public void requestWithoutCurrencyGetsTheBadRequestPageAndAnErrorLine() {
        device.launch();
        device.menu(R.id.action_api_server);
        assertTrue(device.pumpUntil(ApiServerTest::listening, 5000));

        String answer = post("{\"amount\":\"12.50\"}");

        assertTrue(answer, answer.startsWith("HTTP/1.1 400 Bad Request\r\n"));
        assertTrue(answer, answer.endsWith("<!DOCTYPE html><title>400 Bad Request</title>"));
        device.pump();
        assertTrue(device.output(), device.output().contains("currency"));
        assertTrue(device.output(), device.output().contains("{\"amount\":\"12.50\"}"));
    }

    @Test
    public void paymentRequestIsPaidThroughThePaymentAppAndAnsweredWithItsTransaction() throws Exception {
        assertNull(device.merchantSetUp(device.client(Log.INFO)));
        device.launch();
        device.menu(R.id.action_api_server);
        assertTrue(device.pumpUntil(ApiServerTest::listening, 5000));

        String first = post("{\"amount\":\"12.50\",\"currency\":\"EUR\"}");
        String second = post("{\"amount\":\"3.00\",\"currency\":\"USD\"}");

        assertTrue(first, first.startsWith("HTTP/1.1 201 Done\r\n"));
        JSONObject paid = new JSONObject(first.substring(first.indexOf("\r\n\r\n") + 4));
        JSONObject paid2 = new JSONObject(second.substring(second.indexOf("\r\n\r\n") + 4));
        assertEquals("COMPLETED", paid.getString("result"));
        assertEquals("COMPLETED", paid2.getString("result"));
        String account = "TEST_INTEGRATOR_ID/Example-Merchant";
        Ledger.Entry entry = device.paymentApp.ledger.find(account, paid.getString("message"));
        Ledger.Entry entry2 = device.paymentApp.ledger.find(account, paid2.getString("message"));
        assertEquals(1250L, entry.amount);
        assertEquals("EUR", entry.currency);
        assertEquals(300L, entry2.amount);
        assertEquals("USD", entry2.currency);
        assertTrue(device.crashes.isEmpty());
    }

    @Test
    public void clearEmptiesTheOutputAndShowLogShowsTheLogView() {
        device.launch();
        device.menu(R.id.action_api_server);
        assertTrue(device.pumpUntil(ApiServerTest::listening, 5000));
        post("not json");
        device.pump();
        assertFalse(device.output().isEmpty());

        device.menu(R.id.action_clear);
        assertEquals("", device.output());
        assertEquals(View.GONE, device.screen().logScroll.getVisibility());
        device.menu(R.id.action_show_log);
        assertEquals(View.VISIBLE, device.screen().logScroll.getVisibility());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTheServerWasLeftOn() {
        device.boot();
        assertEquals(null, device.service());

        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("isApiServerStarted", true).commit();
        device.boot();
        assertNotNull(device.service());
        assertTrue(device.pumpUntil(ApiServerTest::listening, 5000));
    }

    @Test
    public void serviceRunsInTheForegroundWithItsNotification() {
        device.launch();
        device.menu(R.id.action_api_server);
        assertTrue(device.pumpUntil(ApiServerTest::listening, 5000));

        Notification notification = shadowOf(device.service()).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue(String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)).endsWith(":7501"));
        assertEquals(device.app.getString(R.string.connect_service_running),
                String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)));
    }
}
