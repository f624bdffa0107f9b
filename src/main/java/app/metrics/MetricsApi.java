/*
 * The HTTP side that the SDK shares: one OkHttpClient, the media types of its bodies, the JSON field
 * builder of its hand-built bodies, and three reports to the servers: a declined consent, and an
 * uploaded chunk's success or failure. The reports' outcomes are only logged.
 */
package app.metrics;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class MetricsApi {
    public static OkHttpClient httpClient = new OkHttpClient();
    public static final MediaType mediaType = MediaType.get("application/json; charset=utf-8");
    public static final MediaType videoType = MediaType.get("video/mp4");
    public static final MediaType vttType = MediaType.get("text/vtt");

    /**
     * Quotes name and value, e.g. ("name","x") gives "name":"x", with a trailing comma when asked.
     * The value is not escaped.
     */
    public static String jsonField(String name, String value, boolean comma) {
        return "\"" + name + "\":\"" + value + "\"" + (comma ? "," : "");
    }

    /**
     * Numbers stay bare: ("apiLevel", 35) gives "apiLevel":35.
     */
    public static String jsonField(String name, int value, boolean comma) {
        return "\"" + name + "\":" + value + (comma ? "," : "");
    }

    /**
     * Called on the UI thread by the consent form, so the request is enqueued rather than executed.
     */
    public static void reportDecline(String developer, String project, String device, String session) {
        String json = "{" +
                jsonField("developer", developer, true) +
                jsonField("project", project, true) +
                jsonField("device", device, true) +
                jsonField("session", session, false) + "}";
        Request request = new Request.Builder()
                .url("https://" + developer + "poll.metrics.example/device/consent/decline")
                .post(RequestBody.create(json, mediaType))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        MetricsUtils.logDebug("ReportDecline success!");
                    } else {
                        Log.e("ZenraVex.Core", "ReportDecline request failed! Response = " + r);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ErrorLogger.logException(e, new StringBuilder("ReportDecline request failed! "), "ZenraVex.Core");
            }
        });
    }

    public static void reportUploadSuccess(UploadParams params) {
        reportUpload(params, "uploadSuccess", "");
    }

    public static void reportUploadFailure(UploadParams params, String reason) {
        reportUpload(params, "uploadFailure", ",\"error\":" + JSONObject.quote(reason));
    }

    /**
     * Blocks like the upload worker's other calls; error is an already encoded extra field or "".
     */
    private static void reportUpload(UploadParams params, String outcome, String error) {
        String json = "{" +
                jsonField("developer", params.developerKey, true) +
                jsonField("project", params.projectKey, true) +
                jsonField("device", params.deviceId, true) +
                jsonField("session", params.sessionId, true) +
                jsonField("vid", params.videoId, true) +
                "\"final\":" + params.finalUpload + error + "}";
        Request request = new Request.Builder()
                .url("https://" + params.developerKey + "poll.uploads.example/device/session/" + outcome)
                .post(RequestBody.create(json, mediaType))
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                MetricsUtils.logDebug("Report " + outcome + " success!");
            } else {
                Log.e("ZenraVex.Core", "Report " + outcome + " request failed! Response = " + response);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("Report " + outcome + " request failed! "), "ZenraVex.Core");
        }
    }
}
