/*
 * Follows activity lifecycle events for the IVRecorder it is given, updating that recorder's
 * shared fields. Pause and resume of the recorder's own activity toggle focus and log focus
 * changes. Start and stop keep the startedActivities count in step. Stopping the last started
 * activity while recording stops the recording and stamps lostFocusTimeMs. A later start of the
 * recorder's activity may then send a session-resume request; its destruction releases the
 * recorder.
 */
package app.metrics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenravex.core.ZenraVex;

import okhttp3.Request;
import okhttp3.RequestBody;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final IVRecorder owner;

    public ActivityTracker(IVRecorder owner) {
        this.owner = owner;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MetricsUtils.logDebug("onActivityCreated: " + activity.getLocalClassName());
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        MetricsUtils.logDebug("onActivityDestroyed: " + activity.getLocalClassName());

        // The recorder's own activity ending releases what the recorder holds on the device.
        if (activity == owner.activity)
            owner.release();
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        MetricsUtils.logDebug("onActivityPaused: " + activity.getLocalClassName());

        // Only the recorder's own activity affects focus. Pauses of other activities are just
        // logged.
        if (activity == owner.activity) {
            owner.hasFocus = false;

            // metaData may be null, so focus changes are recorded only when it exists.
            if (owner.metaData != null)
                owner.metaData.addFocusChange(false);
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        MetricsUtils.logDebug("onActivityResumed: " + activity.getLocalClassName());

        if (activity == owner.activity) {
            owner.hasFocus = true;
            owner.paused = false;
            // Clears the caption that onActivityStarted sets when another activity comes to the
            // front.
            owner.captionText = "";

            if (owner.metaData != null)
                owner.metaData.addFocusChange(true);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        MetricsUtils.logDebug("onActivitySaveInstanceState: " + activity.getLocalClassName());
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        MetricsUtils.logDebug("onActivityStarted: " + activity.getLocalClassName());
        // Another activity starting puts its class name in the caption. The recorder's own
        // activity may instead resume a session stopped earlier.
        if (activity != owner.activity) {
            owner.captionText = activity.getLocalClassName();
        } else if (owner.lostFocusTimeMs != -1) {
            final long pauseDiff = System.currentTimeMillis() - owner.lostFocusTimeMs;

            // Resumes only if the stop was under 600,000 ms (ten minutes) ago and recordingSeconds
            // is over ten below the session's seconds to record. For example, a stop 300,000 ms ago
            // with 50 seconds needs recordingSeconds under 40.
            if (pauseDiff < 600000 && owner.recordingSeconds < ZenraVex.recordingSettings.seconds - 10) {
                final String developerKey = owner.developerKey;
                final String projectKey = owner.projectKey;
                final String deviceId = MetricsUtils.getDeviceId();
                final String sessionId = owner.sessionId;
                final long lostFocusTime = owner.lostFocusTimeMs;

                MetricsUtils.logDebug("Attempting to resume session...");

                final String json = "{" +
                        MetricsApi.jsonField("developer", developerKey, true) +
                        MetricsApi.jsonField("project", projectKey, true) +
                        MetricsApi.jsonField("device", deviceId, true) +
                        MetricsApi.jsonField("session", sessionId, true) +
                        "\"deviceTime\":\"" + System.currentTimeMillis() + "\"," +
                        "\"sessionLostFocusTime\":\"" + lostFocusTime + "\"" + "}";

                RequestBody body = RequestBody.create(json, MetricsApi.mediaType);

                Request request = new Request.Builder()
                        .url("https://" + developerKey + "poll.analytics.example/device/session/resume")
                        .post(body)
                        .build();

                // enqueue runs the request off this thread, so the lifecycle callback does not
                // wait for the network. ResumeSessionCallback handles the reply.
                MetricsApi.httpClient.newCall(request).enqueue(new ResumeSessionCallback());
            }
        }

        // Cleared after every start, so a stop timestamp is used at most once.
        owner.lostFocusTimeMs = -1;
        owner.startedActivities++;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        MetricsUtils.logDebug("onActivityStopped: " + activity.getLocalClassName());

        // startedActivities counts starts minus stops, so it reaches 0 or below only when no started
        // activity remains.
        owner.startedActivities--;
        // Cleared first so that any stop other than the one below leaves no timestamp for a
        // resume.
        owner.lostFocusTimeMs = -1;

        if (owner.recording && owner.startedActivities <= 0 && activity == owner.activity) {
            owner.paused = true;

            if (owner.metaData != null) {
                owner.metaData.addFocusChange(false);
            }

            MetricsUtils.logDebug("Stopping recording! StopRecordMode >= OnSurfaceDestroyed");
            owner.stopRecording(1);
            // Stamped after stopRecording, in milliseconds, for the pause check in
            // onActivityStarted.
            owner.lostFocusTimeMs = System.currentTimeMillis();
        }
    }
}
