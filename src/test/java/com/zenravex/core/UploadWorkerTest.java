/*
 * Runs UploadWorker on one chunk's input data and checks the requests it sends to the metrics
 * server, their order and the files left behind. Each test writes a four-byte video, a WebVTT
 * header-only caption file and a JSON timeline into the app cache, then calls doWork through
 * TestWorkerBuilder. paths() renders every received request as path plus uploaded file name,
 * showing both order and which requests carried files. The cases cover a normal upload, a chunk
 * too old to send, a missing video, a missing timeline key and no usable network.
 */
package com.zenravex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import app.metrics.MetricsApi;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {
    /**
     * The application is the context the worker runs in, and its cache dir holds the chunk files.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MetricsServer server;
    private File video;
    private File captions;
    private File timeline;

    @Before
    public void setUp() throws Exception {
        // Same settings as TestHost uses, but without an activity or SDK instance, since the
        // worker only needs the HTTP client.
        server = new MetricsServer(256000, 5, 60, 60, "E");
        // Pointing MetricsApi's static client at the server makes every worker request show up in
        // server.received.
        MetricsApi.httpClient = server.client();
        video = new File(app.getCacheDir(), "chunk1.mp4");
        captions = new File(app.getCacheDir(), "chunk1.vtt");
        timeline = new File(app.getCacheDir(), "chunk1.json");
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4});
        Files.writeString(captions.toPath(), "WEBVTT\n\n");
        // One focus event whose state true is checked later inside the logMetrics body.
        Files.writeString(timeline.toPath(), "{\"focusEvents\":[{\"time\":0,\"state\":true}]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListenableWorker.Result run(long timestamp) {
        return run(timestamp, null);
    }

    /** Runs the job on the chunk's input, without the key given. */
    private ListenableWorker.Result run(long timestamp, String without) {
        // Every key the worker reads for a chunk; FinalUpload false comes back as final=false in
        // the uploadSuccess body.
        Data chunk = new Data.Builder()
                .putLong("Timestamp", timestamp)
                .putString("DeveloperKey", "dev1")
                .putString("ProjectKey", "proj1")
                .putString("SessionId", "session1")
                .putString("DeviceId", "device1")
                .putString("videoId", "chunk1")
                .putBoolean("FinalUpload", false)
                .putString("vttPath", captions.getPath())
                .putString("filePath", video.getPath())
                .putString("metaData", timeline.getPath())
                .build();
        // The copy is mutable so one key can be dropped; with no key given, remove(null) finds no
        // entry and leaves the map as built.
        Map<String, Object> values = new HashMap<>(chunk.getKeyValueMap());
        values.remove(without);
        Data input = new Data.Builder().putAll(values).build();
        // doWork runs on the calling thread, so all requests have been made by the time run
        // returns.
        return TestWorkerBuilder.from(app, UploadWorker.class, Executors.newSingleThreadExecutor()).setInputData(input).build().doWork();
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // received(null) returns requests for every path in arrival order; fileName is null for
        // JSON requests and the file's name for uploads.
        for (MetricsServer.Received received : server.received(null)) paths.add(received.path + " " + received.fileName);
        return paths;
    }

    @Test
    public void uploadsInOrderReportsSuccessAndDeletesTheFiles() throws Exception {
        // Order: announce pending files, upload captions before video, report success, then send
        // the timeline as metrics; both uploaded files are deleted afterwards.
        assertEquals(ListenableWorker.Result.success(), run(System.currentTimeMillis()));

        assertEquals(List.of("/device/session/pendingFiles null", "/upload /chunk1.vtt", "/upload /chunk1.mp4",
                "/device/session/uploadSuccess null", "/device/session/logMetrics null"), paths());
        assertEquals("session1", server.received("/device/session/pendingFiles").get(0).json().getString("session"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, server.file("/chunk1.mp4"));
        JSONObject success = server.received("/device/session/uploadSuccess").get(0).json();
        assertEquals("chunk1", success.getString("vid"));
        assertFalse(success.getBoolean("final"));
        JSONObject metrics = server.received("/device/session/logMetrics").get(0).json();
        assertEquals("device1", metrics.getString("device"));
        assertTrue(metrics.getJSONObject("data").getJSONArray("focusEvents").getJSONObject(0).getBoolean("state"));
        assertFalse(video.exists());
        assertFalse(captions.exists());
    }

    @Test
    public void expiredChunkSendsOnlyAFailureReport() throws Exception {
        // Twenty-five hours old is past the worker's age limit, so it sends only an uploadFailure
        // with a "Too much time" error, returns success so WorkManager does not run it again, and
        // leaves the files in place.
        assertEquals(ListenableWorker.Result.success(), run(System.currentTimeMillis() - 25 * 3600 * 1000L));

        assertEquals(List.of("/device/session/uploadFailure null"), paths());
        assertTrue(server.received(null).get(0).json().getString("error").contains("Too much time"));
        assertTrue(video.exists());
    }

    @Test
    public void missingVideoIsReportedAsFailureAndTheRestRuns() throws Exception {
        assertTrue(video.delete());
        // With the video gone the captions still upload, uploadFailure takes the place of
        // uploadSuccess, and the metrics still go out.
        run(System.currentTimeMillis());

        assertEquals(List.of("/device/session/pendingFiles null", "/upload /chunk1.vtt",
                "/device/session/uploadFailure null", "/device/session/logMetrics null"), paths());
        assertEquals("UploadRecording - File does not exist!", server.received("/device/session/uploadFailure").get(0).json().getString("error"));

        // A chunk without a timeline path: the rest goes and the job succeeds.
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4});
        // The second run, with the video restored but no metaData key, adds the only uploadSuccess
        // and no logMetrics, since that count stays at the one from the first run.
        assertEquals(ListenableWorker.Result.success(), run(System.currentTimeMillis(), "metaData"));
        assertEquals(1, server.received("/device/session/uploadSuccess").size());
        assertEquals(1, server.received("/device/session/logMetrics").size());
    }

    @Test
    public void withoutWifiOrCellularItRetries() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty network capabilities have neither Wi-Fi nor cellular transport, so the worker asks
        // for a retry before contacting the server.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());

        assertEquals(ListenableWorker.Result.retry(), run(System.currentTimeMillis()));
        assertTrue(server.received(null).isEmpty());
    }
}
