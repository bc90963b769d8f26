package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import app.dispatch2.RenbezaClient;
import filelog.FileLogOptions;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.LogOptions;
import io.renbeza.client.Renbeza;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.RenbezaTarget;
import logging2.Leveler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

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
