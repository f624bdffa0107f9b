/*
 * Static helpers shared across the metrics code: a network check, the stored device id and consent
 * flag, exception formatting, debug logging and handling of the start-session reply. All state is
 * static. Every preference access needs activity set first, and prefs is loaded lazily from that
 * activity's private preferences and then reused. startSession honours a stored refusal of
 * consent, configures EventSender and the recorder, starts recording, and opens the consent form
 * when no answer is stored yet.
 */
package app.metrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;

import com.zenravex.core.IVConsentFormActivity;
import com.zenravex.core.ZenraVex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MetricsUtils {
    /**
     * When true, startSession checks stored consent and may show the form; when false, consent is
     * never consulted.
     */
    public static boolean consentRequired = false;
    public static boolean debugLogging = false;
    public static SharedPreferences prefs;
    public static String privacyPolicyUrl;
    public static Activity activity;

    /**
     * Returns true only when the active network offers Wi-Fi or cellular transport; any other
     * transport, or missing capabilities, gives false.
     */
    public static boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean available = false;
        if (cm != null) {
            Network n = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc != null) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    available = true;
                }
            }
        }

        return available;
    }

    /**
     * Nothing in this class writes this key, so the default is returned until other code saves an
     * id.
     */
    public static String getDeviceId() {
        if (prefs == null) {
            prefs = activity.getPreferences(Context.MODE_PRIVATE);
        }

        return prefs.getString("AVClearViewDeviceId", "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * later startSession sees the answer.
     */
    public static void saveConsent(boolean given) {
        if (MetricsUtils.prefs == null) {
            MetricsUtils.prefs = activity.getPreferences(Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = MetricsUtils.prefs.edit();
        editor.putBoolean("ZenraVexGivenConsent", given);
        editor.apply();
    }

    public static void startSession(JSONObject response) {
        // Names are appended to EventSender.sessionStartNames and never cleared here; a bad
        // element stops the loop but keeps the names already added.
        if (response.has("startingEvents")) {
            try {
                JSONArray startingEvents = response.getJSONArray("startingEvents");

                for(int index = 0; index < startingEvents.length(); ++index) {
                    EventSender.sessionStartNames.add(startingEvents.getString(index));
                }
            } catch (Exception e) {
                logDebug("LoadSessionData: Could not find the \"startingEvents\" array!");
            }
        }

        // Logged at info level regardless of debugLogging.
        Log.i("ZenraVex.Core", "ZenraVex:: Paste this device's ID [" + getDeviceId() + "] into the IV Metrics panel to see details about the request.");
        if (!response.has("session")) {
            logDebug("StartSession success! Do NOT record session.");
        } else {
            logDebug("StartSession success! Start recording the session");
            if (consentRequired) {
                if (prefs == null) {
                    prefs = activity.getPreferences(Context.MODE_PRIVATE);
                }
                // A stored refusal ends the method before recording. With no stored answer,
                // recording still starts and the form is shown afterwards.
                if (prefs.contains("ZenraVexGivenConsent")) {
                    if (!prefs.getBoolean("ZenraVexGivenConsent", true)) {
                        logDebug("StartSession exiting... Developer has enabled ConsentForm and user has denied consent.");
                        return;
                    }
                }
            }

            try {
                if (response.has("errorLogLevel")) {
                    String level = response.getString("errorLogLevel");
                    if (level.isEmpty()) {
                        EventSender.logLevel = 3;
                    } else if (level.equals("I")) {
                        EventSender.logLevel = 0;
                    } else if (level.equals("E")) {
                        EventSender.logLevel = 1;
                    } else if (level.equals("F")) {
                        EventSender.logLevel = 2;
                    } else {
                        EventSender.logLevel = 3;
                    }
                } else {
                    EventSender.logLevel = 3;
                }
            } catch (Exception ignored) {
                EventSender.logLevel = 3;
            }

            try {
                JSONObject session = response.getJSONObject("session");
                // The same id goes to EventSender and to ZenraVex's sessionId, which is passed to
                // the recorder below.
                EventSender.sessionId = session.getString("id");
                ZenraVex.getInstance().sessionId = session.getString("id");
                // Settings change only when "request" is present; a missing key inside it throws
                // after the earlier fields are set, which skips starting the recording.
                if (response.has("request")) {
                    JSONObject request = response.getJSONObject("request");
                    ZenraVex.recordingSettings.bitrate = request.getInt("bitrate");
                    ZenraVex.recordingSettings.framerate = request.getInt("framerate");
                    ZenraVex.recordingSettings.seconds = request.getInt("seconds");
                    ZenraVex.recordingSettings.chunkTime = request.getInt("chunkTime");
                }

                logDebug("RecorderInstance is null = " + (ZenraVex.getInstance().recorder == null));
                IVRecorder recorder = ZenraVex.getInstance().recorder;
                String deviceId = getDeviceId();
                String sessionId = ZenraVex.getInstance().sessionId;
                RecordingSettings settings = ZenraVex.recordingSettings;
                // Records for the shorter of total time and chunk time: seconds 300 with chunkTime
                // 60 prepares 60.
                recorder.prepareRecording(deviceId, sessionId, Math.min(settings.seconds, settings.chunkTime));
                ZenraVex.getInstance().recorder.startRecording();
            } catch (JSONException ignored) {
                logDebug("StartSession failed. Could not find session info.");
            }

            if (consentRequired) {
                if (prefs == null) {
                    prefs = activity.getPreferences(Context.MODE_PRIVATE);
                }

                // The form opens only while no answer is stored, and it receives the identifiers
                // it needs as extras.
                if (!prefs.contains("ZenraVexGivenConsent")) {
                    Intent consentIntent = new Intent(activity, IVConsentFormActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("developer", EventSender.developerKey);
                    extras.putString("project", EventSender.projectId);
                    extras.putString("device", MetricsUtils.getDeviceId());
                    extras.putString("session", EventSender.sessionId);
                    extras.putString("privacyPolicy", MetricsUtils.privacyPolicyUrl);
                    consentIntent.putExtras(extras);
                    activity.startActivity(consentIntent);
                }
            }

        }
    }

    /**
     * Produces "Message = " with the message and a newline, then each stack frame joined by a
     * comma and newline, with no separator after the last; an empty stack trace leaves only the
     * first line.
     */
    public static String describeException(Exception exception) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        for (StackTraceElement element : exception.getStackTrace()) {
            if (!first) {
                builder.append(",\n");
            }

            builder.append(element.toString());
            first = false;
        }

        return "Message = " + exception.getMessage() + "\n" + builder;
    }

    public static void logDebug(String message) {
        if (debugLogging) {
            Log.i("ZenraVex.Core", message);
        }

    }
}
