/*
 * Tests how a session answer configures event logging and starts recording, and how a stored
 * consent answer gates that start. Each test gets a fresh host, which resets the SDK's static
 * fields, then creates the manager so ZenraVex.instance and its recorder exist before MetricsUtils
 * is driven directly. The fifth constructor argument is true only in the consent-form test, and
 * only there does a form open.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenravex.core.IVConsentFormActivity;
import com.zenravex.core.ZenraVex;
import com.zenravex.unity.ZenraVexManagement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricsUtilsTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(5, 60, 60, "E");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Builds the smallest answer startSession reads: a session object whose id embeds the level
     * letter, so each loop step can check which answer was applied, plus the errorLogLevel letter
     * itself.
     */
    private static JSONObject session(String errorLogLevel) throws Exception {
        return new JSONObject().put("session", new JSONObject().put("id", "session-" + errorLogLevel)).put("errorLogLevel", errorLogLevel);
    }

    @Test
    public void errorLogLevelLettersSetTheLevelAndStartRecording() throws Exception {
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");
        IVRecorder recorder = ZenraVex.instance.recorder;
        String[] letters = {"I", "E", "F", "W", ""};
        int[] levels = {0, 1, 2, 3, 3};
        for (int i = 0; i < letters.length; i++) {
            // Aborting first means startSession faces a recorder that is not recording, so the
            // recording check cannot pass on the previous step's recording.
            recorder.abortRecording();
            MetricsUtils.startSession(session(letters[i]));
            assertEquals(levels[i], EventSender.logLevel);
            assertEquals("session-" + letters[i], EventSender.sessionId);
            assertTrue(recorder.recording);
        }
        recorder.abortRecording();
        // An answer with no errorLogLevel key at all also leaves the level at 3.
        MetricsUtils.startSession(new JSONObject().put("session", new JSONObject().put("id", "s")));
        assertEquals(3, EventSender.logLevel);
    }

    @Test
    public void storedRefusalStopsBeforeRecording() throws Exception {
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");
        ZenraVex.instance.recorder.abortRecording();
        // With consent required and a stored refusal, startSession returns before applying the "I"
        // answer: the level stays at 1 from the "E" session handed out during creation, no
        // recording starts, and no consent form is opened.
        MetricsUtils.consentRequired = true;
        MetricsUtils.saveConsent(false);

        MetricsUtils.startSession(session("I"));

        assertEquals(1, EventSender.logLevel);
        assertFalse(ZenraVex.instance.recorder.recording);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void firstRunWithoutAnswerRecordsAndOpensConsentFormWithIds() throws Exception {
        // Fifth argument true and no stored answer: recording starts at once and the consent form
        // is launched carrying the developer, project, device and session ids plus the
        // privacy-policy URL.
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, true, "https://policy.example/privacy");

        assertTrue(ZenraVex.instance.recorder.recording);
        Intent consent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(IVConsentFormActivity.class.getName(), consent.getComponent().getClassName());
        Bundle extras = consent.getExtras();
        assertEquals("dev1", extras.getString("developer"));
        assertEquals("proj1", extras.getString("project"));
        assertEquals(host.activity.getPreferences(Context.MODE_PRIVATE).getString("AVClearViewDeviceId", ""), extras.getString("device"));
        // The form's session extra must match the first session id the server recorded.
        assertEquals(host.server.sessions.keySet().iterator().next(), extras.getString("session"));
        assertEquals("https://policy.example/privacy", extras.getString("privacyPolicy"));
    }
}
