package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import app.dispatch2.RenbezaClient;
import host.Device;
import filelog.FileLogOptions;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.LogOptions;
import io.renbeza.client.Renbeza;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.RenbezaTarget;
import logging2.Leveler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    private final Device device = new Device(null);

    @After
    public void stop() {
        device.shutdown();
    }

    private static RenbezaClient client(File dir) {
        Application app = RuntimeEnvironment.getApplication();
        return (RenbezaClient) Renbeza.clientOrNew((java.util.concurrent.Callable<ClientOptions>) () -> new ClientOptions(app,
                new Integrator("TEST_INTEGRATOR_ID", "Example-Merchant", "0123abcd".toCharArray(),
                        new IntegratorEnvironment.JavaEnvironment(), RenbezaTarget.ANY),
                null, null, new LogOptions(Log.INFO, dir)));
    }

    /** Lines at or above the level go to logcat and to the JSON file; the offloader reads them back. */
    @Test
    public void fileLogIsWrittenAndReadBack() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        dir.mkdirs();
        RenbezaClient client = client(dir);
        TaggedLogger log = client.getLog();
        log.logMessage(Log.DEBUG, "dropped %s", 1);
        log.logMessage(Log.INFO, "kept \"%s\"", 2);
        log.logMessage(Log.WARN, "warned %s", 3);
        JsonFileLogger file = (JsonFileLogger) log.getWriter().get();
        assertEquals(dir, file.traceDir);
        file.close();

        List<String> logcat = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logcat.add(item.msg);
        }
        assertTrue(logcat.toString(), logcat.stream().anyMatch(m -> m.endsWith("\\ kept \"2\"")));
        assertTrue(logcat.stream().anyMatch(m -> m.endsWith("\\ warned 3")));
        assertFalse(logcat.stream().anyMatch(m -> m.contains("dropped")));

        ArrayList<File> files = new ArrayList<>(Arrays.asList(dir.listFiles((d, n) -> n.endsWith(".log"))));
        assertEquals(1, files.size());
        LogOffloader offloader = new LogOffloader(client);
        LogChunk chunk = offloader.nextChunk(null, files);
        List<JSONObject> lines = new ArrayList<>();
        for (String line; (line = chunk.reader.readLine()) != null; ) {
            lines.add(new JSONObject(line));
        }
        // The client logs lines of its own too; ours come in order, the DEBUG one left out.
        List<String> messages = new ArrayList<>();
        for (JSONObject line : lines) {
            messages.add(line.getString("message"));
            assertTrue(line.getJSONObject("values").has("visibility"));
        }
        int kept = messages.indexOf("kept \"2\"");
        assertTrue(messages.toString(), kept >= 0 && messages.indexOf("warned 3") > kept);
        assertFalse(messages.toString(), messages.stream().anyMatch(m -> m.contains("dropped")));
        assertTrue(lines.get(kept).getInt("sequence") < lines.get(messages.indexOf("warned 3")).getInt("sequence"));
        // The progress file names the chunk being read.
        assertEquals(chunk, offloader.readProgress(new ArrayList<>(Arrays.asList(dir.listFiles()))));

        // Without a directory of its own the file log goes under trace in the no-backup folder.
        JsonFileLogger traced = new JsonFileLogger(RuntimeEnvironment.getApplication(), client.getClientManager(),
                new FileLogOptions(null, null, file.options.logOptions, 248));
        assertEquals(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "trace"), traced.traceDir);
        traced.close();
    }

    /**
     * The client's offloader sends its log file to the payment app in chunks of 200 lines, 60 s
     * after the client is made, and the progress file names the line after the last one sent.
     */
    @Test
    public void clientOffloadsItsLogToThePaymentApp() throws Exception {
        RenbezaClient client = (RenbezaClient) device.client(Log.INFO);
        for (int i = 0; i < 250; i++) {
            client.getLog().logMessage(Log.INFO, "line %s", i);
        }
        // the file log writes ten lines at a time: ten more push ours out to the file
        for (int i = 0; i < 10; i++) {
            client.getLog().logMessage(Log.INFO, "more");
        }
        ((JsonFileLogger) client.getLog().getWriter().get()).flush();
        LogOffloader offloader = client.offloader;
        File dir = (File) ((kotlin.Lazy) offloader.logDir).getValue();
        File file = dir.listFiles((d, n) -> n.endsWith(".log"))[0];
        assertTrue(device.pumpUntil(() -> {
            try {
                return new String(Files.readAllBytes(file.toPath())).contains("line 249");
            } catch (java.io.IOException e) {
                return false;
            }
        }, 5000));
        List<String> received = device.paymentApp.state.account("TEST_INTEGRATOR_ID", "Example-Merchant", null).offloaded;
        shadowOf(offloader.handler.getLooper()).idleFor(Duration.ofSeconds(60));
        LogChunk[] progress = new LogChunk[1];
        assertTrue(device.pumpUntil(() -> {
            progress[0] = offloader.readProgress(new ArrayList<>(Arrays.asList(dir.listFiles())));
            return received.size() > 250 && progress[0] != null && progress[0].startLine == received.size() + 1;
        }, 15000));
        List<String> ours = new ArrayList<>();
        for (String line : received) {
            if (line.contains("\"message\":\"line ")) {
                ours.add(new JSONObject(line).getString("message"));
            }
        }
        for (int i = 0; i < 250; i++) {
            assertEquals("line " + i, ours.get(i));
        }
        assertEquals(file.getName(), progress[0].fileName);
    }

    /** A leveler at a level drops the lower levels and keeps that level and the higher ones. */
    @Test
    public void levelerDropsLinesBelowItsLevel() {
        Leveler leveler = Leveler.forOptions(new LogCatOptions(Log.INFO, null, 1));
        assertFalse(leveler.isEnabled(Log.VERBOSE));
        assertFalse(leveler.isEnabled(Log.DEBUG));
        assertTrue(leveler.isEnabled(Log.INFO));
        assertTrue(leveler.isEnabled(Log.WARN));
        assertTrue(leveler.isEnabled(Log.ERROR));
        assertFalse(leveler.isEnabled(Log.ASSERT));
    }
}
