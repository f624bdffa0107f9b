package app.metrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import androidx.work.WorkManager;

import com.zenravex.core.UploadWorker;
import com.zenravex.core.ZenraVex;
import com.zenravex.unity.ZenraVexManagement;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class IVRecorderTest {
    private TestHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void touch(int action, float x, float y) {
        Window.Callback window = host.activity.getWindow().getCallback();
        window.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void sleep(long ms) throws InterruptedException {
        TestHost.waitFor(() -> false, ms);
    }

    @Test
    public void recordsChunksWithTouchesAndCaptionsAndUploadsEach() throws Exception {
        host = new TestHost(5, 5, 3, "E");
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");
        host.surfaceCreated();
        sleep(600);
        touch(MotionEvent.ACTION_DOWN, 60, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 200);
        sleep(600);
        touch(MotionEvent.ACTION_UP, 160, 200);
        host.controller.pause();
        ActivityController<Activity> front = Robolectric.buildActivity(Activity.class).setup();
        sleep(600);
        front.pause();
        host.controller.resume();
        front.stop().destroy();

        List<MetricsServer.Received> reports = host.await("/device/session/uploadSuccess", 2, 20000);
        assertEquals(2, reports.size());
        assertFalse(reports.get(0).json().getBoolean("final"));
        assertTrue(reports.get(1).json().getBoolean("final"));
        assertEquals(5, ZenraVex.instance.recorder.recordingSeconds);
        assertTrue(TestHost.waitFor(() -> !ZenraVex.instance.recorder.recording, 2000));

        // The first chunk: its frames (the pass-through encoder's YUV bytes) and the silent audio frame.
        JSONObject first = reports.get(0).json();
        String videoId = first.getString("vid");
        byte[] video = host.server.file("/" + videoId + ".mp4");
        int frameSize = (host.view.getWidth() & ~1) * (host.view.getHeight() & ~1) * 3 / 2;
        int frames = (video.length - 2048) / frameSize;
        assertEquals(0, (video.length - 2048) % frameSize);
        assertTrue(frames > 5);
        byte[] before = Arrays.copyOfRange(video, 0, frameSize);
        byte[] after = Arrays.copyOfRange(video, (frames - 1) * frameSize, frames * frameSize);
        assertArrayEquals(before, after);
        boolean touched = false;
        for (int i = 1; i < frames - 1; i++) {
            touched |= !Arrays.equals(before, Arrays.copyOfRange(video, i * frameSize, (i + 1) * frameSize));
        }
        assertTrue(touched);

        String vtt = new String(host.server.file("/" + videoId + ".vtt"));
        assertTrue(vtt, vtt.startsWith("WEBVTT") && vtt.contains(" --> ") && vtt.contains("android.app.Activity"));
        JSONObject timeline = null;
        for (MetricsServer.Received metrics : host.await("/device/session/logMetrics", 2, 5000)) {
            if (metrics.json().getString("vid").equals(videoId)) timeline = metrics.json().getJSONObject("data");
        }
        for (String list : new String[]{"thermalEvents", "powerSaveEvents", "memoryEvents", "batteryEvents", "orientationEvents", "focusEvents", "sessionMarks"}) {
            assertTrue(list, timeline.has(list));
        }
        assertEquals(2, timeline.getJSONArray("focusEvents").length());
        JSONObject pending = host.server.received("/device/session/pendingFiles").get(0).json();
        assertEquals(first.getString("session"), pending.getString("session"));
        assertEquals(first.getString("device"), pending.getString("device"));
        assertEquals("proj1", pending.getString("project"));
    }

    @Test
    public void backgroundStopsWithModeOneAndAStartResumesTheSession() throws Exception {
        host = new TestHost(5, 60, 60, "E");
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");
        host.surfaceCreated();
        IVRecorder recorder = ZenraVex.instance.recorder;
        sleep(1000);

        host.controller.pause().stop();
        assertFalse(recorder.recording);
        assertTrue(recorder.lostFocusTimeMs > 0);
        JSONObject report = host.await("/device/session/uploadSuccess", 1, 10000).get(0).json();
        assertFalse(report.getBoolean("final"));

        host.controller.start().resume();
        JSONObject resume = host.await("/device/session/resume", 1, 5000).get(0).json();
        assertEquals(recorder.sessionId, resume.getString("session"));
        assertTrue(TestHost.waitFor(() -> recorder.recording, 5000));

        // A refusal: the chunk's files go, nothing is enqueued.
        WorkManager workManager = WorkManager.getInstance(host.activity);
        int enqueued = workManager.getWorkInfosByTag(UploadWorker.class.getName()).get().size();
        File[] videos = host.activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        String chunk = videos[0].getPath().replace(".mp4", "");
        recorder.abortRecording();
        for (String extension : new String[]{".mp4", ".vtt", ".json"}) {
            assertFalse(new File(chunk + extension).exists());
        }
        sleep(500);
        assertEquals(enqueued, workManager.getWorkInfosByTag(UploadWorker.class.getName()).get().size());

        // The activity's end: battery and thermal changes no longer reach the timeline, and the
        // sampler's thread ends.
        host.controller.pause().stop().destroy();
        DeviceMonitor monitor = recorder.metaData;
        int battery = monitor.batteryEvents.size();
        int thermal = monitor.thermalEvents.size();
        host.activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 3).putExtra("scale", 10));
        shadowOf((PowerManager) host.activity.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(2);
        sleep(100);
        assertEquals(battery, monitor.batteryEvents.size());
        assertEquals(thermal, monitor.thermalEvents.size());
        assertTrue(monitor.scheduler.isShutdown());
    }

    @Test
    public void silentAudioFrameIsNotTheEndOfStreamAndAnEncoderWithoutFramesEndsTheProbe() throws Exception {
        host = new TestHost(5, 60, 60, "E");
        EncodedAudio frame = AudioEncodeProbe.encodeTestFrame();
        assertEquals(2048, frame.size);
        assertEquals(0, frame.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> { }));
        assertNull(Executors.newSingleThreadExecutor().submit(AudioEncodeProbe::encodeTestFrame).get(5, TimeUnit.SECONDS));
    }
}
