/*
 * Tests the consent form's three answers and its privacy link. setUp creates the manager with the
 * consent flag on, which starts recording and launches the form, and keeps that launch intent so
 * every form in a test is built from the same extras. Consent stores true and leaves recording
 * running; refusing or closing stores false, aborts the recording, leaves no chunk files and posts
 * a decline carrying the ids from the intent.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.metrics.TestHost;

import com.zenravex.unity.ZenraVexManagement;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IVConsentFormActivityTest {
    private TestHost host;
    private Intent consentIntent;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(5, 60, 60, "E");
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, true, "https://policy.example/privacy");
        // getNextStartedActivity removes the intent from the queue, so it is read once here and
        // reused for every form built.
        consentIntent = shadowOf(host.activity).getNextStartedActivity();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private IVConsentFormActivity click(int buttonId) {
        // Each click builds a new form from the saved intent, so the loop below presses its second
        // button on a fresh form.
        IVConsentFormActivity form = Robolectric.buildActivity(IVConsentFormActivity.class, consentIntent).setup().get();
        form.findViewById(buttonId).performClick();
        return form;
    }

    private SharedPreferences prefs() {
        // The SDK keeps its settings in the game activity's private preferences, not the form's,
        // so reads go through host.activity.
        return host.activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void consentSavesYesAndKeepsRecording() {
        assertTrue(click(R.id.ConsentButton).isFinishing());
        assertTrue(prefs().getBoolean("ZenraVexGivenConsent", false));
        assertTrue(ZenraVex.instance.recorder.recording);
    }

    @Test
    public void refuseAndCloseSaveNoReportTheDeclineAndAbortTheRecording() throws Exception {
        for (int button : new int[]{R.id.RefuseButton, R.id.CloseButton}) {
            // Counting declines before the click lets each loop step wait for exactly one more
            // request rather than an absolute count.
            int declines = host.server.received("/device/consent/decline").size();
            assertTrue(click(button).isFinishing());
            // The default of true makes this pass only if false was actually written.
            assertFalse(prefs().getBoolean("ZenraVexGivenConsent", true));
            assertFalse(ZenraVex.instance.recorder.recording);
            // The recorded chunks are the .mp4 and .vtt files in the cache dir; the test expects
            // none left after a refusal.
            File[] chunkFiles = host.activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4") || name.endsWith(".vtt"));
            assertEquals(0, chunkFiles.length);

            JSONObject decline = host.await("/device/consent/decline", declines + 1, 5000).get(declines).json();
            assertEquals("dev1", decline.getString("developer"));
            assertEquals("proj1", decline.getString("project"));
            assertEquals(prefs().getString("AVClearViewDeviceId", ""), decline.getString("device"));
            // The decline names the session passed to the form, tying it to the server session
            // being refused.
            assertEquals(consentIntent.getStringExtra("session"), decline.getString("session"));
        }
    }

    @Test
    public void privacyOpensThePolicyUrl() {
        IVConsentFormActivity form = click(R.id.PrivacyButton);
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://policy.example/privacy", view.getDataString());
    }
}
