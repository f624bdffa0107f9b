/*
 * Checks that stopping the game's activity sends the device log's error lines to the metrics
 * server as one LogcatDump request, with a run of identical messages collapsed into a single count
 * line. The test writes the log into the file named by the LOGCAT_FILE environment variable,
 * creates the SDK through its Unity-facing manager, then pauses and stops the activity and waits
 * up to ten seconds for the /device/log request.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenravex.unity.ZenraVexManagement;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogcatReaderTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(5, 60, 60, "E");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void stoppedChunkSendsTheErrorLinesOfTheLogWithRepeatsCounted() throws Exception {
        // The three "felt" lines come from the same process and thread and differ only in time, so
        // the dump keeps the first with its timestamp and replaces the other two with one "Skipped
        // 2 identical lines!" entry; the trailing empty string ends the file with a newline.
        Files.writeString(Paths.get(System.getenv("LOGCAT_FILE")), String.join("\n",
                "2099-01-01 12:00:00.100  4211  4211 I Unity: Loading scene",
                "2099-01-01 12:00:01.000  4211  4230 E Unity: Texture \"felt\" missing",
                "2099-01-01 12:00:01.100  4211  4230 E Unity: Texture \"felt\" missing",
                "2099-01-01 12:00:01.200  4211  4230 E Unity: Texture \"felt\" missing",
                "2099-01-01 12:00:02.000  4211  4230 W Unity: Shader fallback",
                "2099-01-01 12:00:03.000  4211  4242 E AudioTrack: start failed", ""));
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");

        // Pause then stop ends the current chunk, and that sends the log; tearDown's close handles
        // whatever is still recording.
        host.controller.pause().stop();

        JSONObject dump = host.await("/device/log", 1, 10000).get(0).json();
        assertEquals("LogcatDump", dump.getString("name"));
        assertEquals("dev1", dump.getString("developer"));
        JSONArray lines = dump.getJSONArray("data");
        // A kept line loses the process and thread ids, leaving timestamp, level letter, tag and
        // message.
        assertEquals("2099-01-01 12:00:01.000 E Unity: Texture \"felt\" missing", lines.getString(0));
        assertEquals("Skipped 2 identical lines!", lines.getString(1));
        assertEquals("2099-01-01 12:00:03.000 E AudioTrack: start failed", lines.getString(2));
        assertEquals(3, lines.length());
        assertFalse(lines.toString().contains(" I ") || lines.toString().contains(" W "));
    }
}
