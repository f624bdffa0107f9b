/*
 * Handles the server reply to a resume-session request. On success it restarts the recorder for
 * the remaining time, capped at one chunk. Server errors, HTTP failures and network failures are
 * all logged at error level.
 */
package app.metrics;

import android.util.Log;

import com.zenravex.core.ZenraVex;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public final class ResumeSessionCallback implements Callback {
    @Override
    public final void onResponse(Call call, Response response) {
        // The response is closed on every path, a failed status's included.
        try (response) {
            if (response.isSuccessful()) {
                // The body must be JSON containing a "data" object; otherwise the exception is
                // passed to the catch below.
                JSONObject data = (new JSONObject(response.body().string())).getJSONObject("data");
                if (data.has("error")) {
                    data = data.getJSONObject("error");
                    Log.e("ZenraVex.Core", "ResumeSession failed! Code: " + data.getInt("code") + ". Message: " + data.getString("message"));
                } else {
                    MetricsUtils.logDebug("ResumeSession success! Attempting to restart recording...");
                    IVRecorder recorder = ZenraVex.getInstance().recorder;
                    RecordingSettings settings = ZenraVex.recordingSettings;
                    // Record the remaining time, at most one chunk
                    int remaining = settings.seconds - recorder.recordingSeconds;
                    int chunkTime = settings.chunkTime;
                    // With seconds 300 and recordingSeconds 250 the result is 50, below a
                    // chunkTime of 60; with recordingSeconds 100 it is 200, which is capped to 60.
                    if (remaining > chunkTime) {
                        remaining = chunkTime;
                    }

                    // Uses the recorder's own sessionId rather than reading one from the reply.
                    recorder.prepareRecording(MetricsUtils.getDeviceId(), recorder.sessionId, remaining);
                    recorder.startRecording();
                }
            } else {
                Log.e("ZenraVex.Core", "ResumeSession failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("ResumeSession failed! Something went wrong contacting the server. "), "ZenraVex.Core");
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // Network failures are always logged, with the message and stack trace formatted by
        // describeException.
        Log.e("ZenraVex.Core", "ResumeSession failed! Something went wrong contacting the server. " + MetricsUtils.describeException(e));
    }
}
