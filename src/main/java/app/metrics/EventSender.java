/*
 * Sends analytics events over HTTP, sharing static identity fields (developer key, project,
 * session, device) that are read into every payload. logEvent waits until ZenraVex reports
 * creation status 3, then either posts a session-start event at once on the calling thread or
 * queues the event. A queued event starts a five-second timer whose sendBatch drains the shared
 * list into one batch request. The logcat dump from LogcatReader also leaves through here. All
 * payloads are hand-built JSON strings.
 */
package app.metrics;

import android.util.Log;

import com.zenravex.core.ZenraVex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class EventSender {
    public static String developerKey;
    public static String projectId;
    public static String sessionId;
    public static String deviceId;
    public static int logLevel = 3;

    /**
     * Event names that count as session starts; logEvent sends these right away instead of
     * batching them.
     */
    public static final ArrayList<String> sessionStartNames = new ArrayList<>();
    /**
     * Wrapped in a synchronized list because logEvent adds from caller threads while sendBatch
     * reads and clears on a scheduler thread; both hold its lock across the add or the read and
     * clear, so no event lands between them.
     */
    public static final List<LoggedEvent> batchedEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set when a send is scheduled and cleared in sendBatch, so a burst of events shares one timer
     * and one request; read and written under batchedEvents' lock.
     */
    public static boolean batchScheduled;
    /**
     * The one thread that runs the batch timers and the retries of events logged before creation.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void logEvent(final String name, final EventParameter[] parameters) {
        // Always take the timestamp immediately for when this was called in executing code
        long timeNowUs = (Calendar.getInstance().getTimeInMillis() * 1000);
        // The microsecond value is the millisecond clock times 1000, so 1500 ms becomes 1,500,000.
        final LoggedEvent evt = new LoggedEvent(name, parameters, timeNowUs);

        // The retry calls logEvent again from scratch, so the event is rebuilt with the time of
        // that later call. It keeps retrying every two seconds until the status is 3.
        if (ZenraVex.creationStatus != 3) {
            scheduler.schedule(() -> logEvent(name, parameters), 2, TimeUnit.SECONDS);
            MetricsUtils.logDebug("LogEvent[" + name + "] -> CreationStatus != Created, backing off for 2 seconds...");
            return;
        }

        // Session-start events skip the queue and block the calling thread until the HTTP call
        // returns.
        if (sessionStartNames.contains(name)) {
            MetricsUtils.logDebug("LogEvent[" + name + "] -> SessionStartNames includes this! Attempting to start a session.");

            MetricsUtils.logDebug("Sending Log Event for Session Start...");

            StringBuilder json = new StringBuilder("{");

            json.append(jsonPair("developer", developerKey));
            json.append(jsonPair("project", projectId));
            json.append(jsonPair("device", deviceId));
            json.append(jsonPair("name", name));
            // Written directly because these values are a JSON boolean and a number, while
            // jsonPair always quotes its value.
            json.append("\"canRecord\":true,");
            json.append("\"timestamp\":" + timeNowUs + ",");
            json.append(jsonPair("session", sessionId));

            json.append("\"data\": {");
            // Values come already encoded from EventParameter: strings arrive quoted and numbers
            // or booleans bare, so they are appended without added quotes.
            for (int i = 0; i < parameters.length; i++)
                json.append("\"" + parameters[i].key + "\":" + parameters[i].value + (i < parameters.length - 1 ? "," : ""));
            json.append("}}");

            MetricsUtils.logDebug("LogEvent. JSON:\n" + json);

            RequestBody body = RequestBody.create(json.toString(), MetricsApi.mediaType);

            Request request = new Request.Builder()
                    .url("https://" + developerKey + "poll.analytics.example/device/log")
                    .post(body)
                    .build();

            // try-with-resources closes the response on every path. Network and JSON parse errors
            // end up in the catch and are only logged.
            try (Response response = MetricsApi.httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    MetricsUtils.logDebug("LogEvent success!");

                    // A session starts only when the response's "data" object has "success" true.
                    // A missing key throws and is logged by the catch.
                    JSONObject resp = new JSONObject(response.body().string()).getJSONObject("data");

                    if (resp.getBoolean("success"))
                        MetricsUtils.startSession(resp);
                } else {
                    Log.e("ZenraVex.Core", "LogEvent request failed! Response = " + response);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e, new StringBuilder("LogEvent request failed! "), "ZenraVex.Core");
            }
        } else {
            MetricsUtils.logDebug("LogEvent[" + name + "] -> Batching up event...");

            // Ordinary events wait here until the scheduled sendBatch picks them up.
            synchronized (batchedEvents) {
                batchedEvents.add(evt);

                if (!batchScheduled)
                    scheduleBatch();
            }
        }
    }

    public static void scheduleBatch() {
        MetricsUtils.logDebug("Setting up batch event...");
        // The flag is set before scheduling, so later logEvent calls in the next five seconds only
        // add to the list.
        batchScheduled = true;
        scheduler.schedule(EventSender::sendBatch, 5, TimeUnit.SECONDS);
    }

    public static void sendBatch() {
        MetricsUtils.logDebug("Sending batched events...");

        StringBuilder json = new StringBuilder("{");

        json.append(jsonPair("developer", developerKey));
        json.append(jsonPair("project", projectId));
        json.append(jsonPair("device", deviceId));
        json.append(jsonPair("session", sessionId));

        synchronized (batchedEvents) {
            json.append("\"batch\": [");

            // Each element gets a leading comma except the first, giving e.g. [{...},{...}] for two
            // events.
            for (int index = 0; index < batchedEvents.size(); index++) {
                if (index > 0)
                    json.append(",");

                LoggedEvent evt = batchedEvents.get(index);

                json.append("{");
                json.append(jsonPair("name", evt.name));
                json.append("\"timestamp\":" + evt.timestamp + ",");

                json.append("\"data\": {");
                for (int i = 0; i < evt.parameters.length; i++)
                    json.append("\"" + evt.parameters[i].key + "\":" + evt.parameters[i].value + (i < evt.parameters.length - 1 ? "," : ""));
                json.append("}}");
            }
            json.append("]}");
            // The flag is reset and the list cleared once the JSON is built, so events added after
            // this point start a new timer.
            batchScheduled = false;
            batchedEvents.clear();
        }

        MetricsUtils.logDebug("SendBatchedEvent. JSON:\n" + json);

        RequestBody body = RequestBody.create(json.toString(), MetricsApi.mediaType);

        Request request = new Request.Builder()
                .url("https://" + developerKey + "poll.analytics.example/device/log/batch")
                .post(body)
                .build();

        // A failed batch is only logged. Its events were already cleared from the list and are not
        // queued again.
        try (Response response = MetricsApi.httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                MetricsUtils.logDebug("SendBatchedEvent success!");
            } else {
                Log.e("ZenraVex.Core", "SendBatchedEvent request failed! Response = " + response);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("SendBatchedEvent request failed! "), "ZenraVex.Core");
        }
    }

    /**
     * The json argument is a ready fragment such as "data": [...] from LogcatReader. It follows
     * the name pair directly because jsonPair ends each pair with a comma.
     */
    public static void sendLogcatDump(StringBuilder json) {
        MetricsUtils.logDebug("Sending logcat dump...");

        final String constructedJson = "{" +
                jsonPair("developer", developerKey) +
                jsonPair("project", projectId) +
                jsonPair("device", deviceId) +
                jsonPair("session", sessionId) +
                jsonPair("name", "LogcatDump") +
                json.toString() + "}";

        final RequestBody body = RequestBody.create(constructedJson, MetricsApi.mediaType);

        final Request request = new Request.Builder()
                .url("https://" + developerKey + "poll.analytics.example/device/log")
                .post(body)
                .build();

        try (Response response = MetricsApi.httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                MetricsUtils.logDebug("SendLogcatDump success!");
            } else {
                Log.e("ZenraVex.Core", "SendLogcatDump request failed! Response = " + response);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("SendLogcatDump request failed! "), "ZenraVex.Core");
        }
    }

    /**
     * Quotes both name and value and always adds a trailing comma, e.g. ("name","x") gives
     * "name":"x", so the next field or fragment can follow at once. The value is not escaped.
     */
    public static String jsonPair(final String name, final String value) {
        return "\"" + name + "\":\"" + value + "\",";
    }
}
