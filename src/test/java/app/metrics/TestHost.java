package app.metrics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.work.WorkManager;

import com.sytera.player.SyteRaUnityPlayerActivity;
import com.zenravex.core.UploadWorker;
import com.zenravex.core.ZenraVex;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.MetricsServer;

/**
 * The host's part for the tests: the device's encoders, the stand-in servers, the game's activity
 * with WorkManager's startup provider, the Unity surface's callbacks, and the SDK's static state
 * reset between tests.
 */
public final class TestHost {
    public final MetricsServer server;
    public final ActivityController<SyteRaUnityPlayerActivity> controller;
    public final SyteRaUnityPlayerActivity activity;
    public final SurfaceView view;

    public TestHost(int framerate, int seconds, int chunkTime, String errorLogLevel, String... startingEvents) throws Exception {
        ZenraVex.creationStatus = 1;
        ZenraVex.instance = null;
        MetricsUtils.prefs = null;
        EventSender.sessionStartNames.clear();
        EventSender.batchedEvents.clear();
        EventSender.batchScheduled = false;
        EventSender.logLevel = 3;
        EventSender.sessionId = null;

        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, passThrough));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, passThrough));
        server = new MetricsServer(256000, framerate, seconds, chunkTime, errorLogLevel, startingEvents);
        MetricsApi.httpClient = server.client();

        controller = Robolectric.buildActivity(SyteRaUnityPlayerActivity.class).setup();
        activity = controller.get();
        activity.getContentResolver().acquireContentProviderClient(activity.getPackageName() + ".androidx-startup").close();
        view = activity.findViewById(activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
    }

    public void surfaceCreated() {
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** Idles the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** The server's requests for the path once count have arrived, idling the main looper meanwhile. */
    public List<MetricsServer.Received> await(String path, int count, long timeoutMs) throws InterruptedException {
        waitFor(() -> server.received(path).size() >= count, timeoutMs);
        return server.received(path);
    }

    /** Ends the recording and waits for the test's uploads, so that none reaches a later test's server. */
    public void close() throws Exception {
        ZenraVex zenraVex = ZenraVex.instance;
        if (zenraVex != null && zenraVex.recorder != null) zenraVex.recorder.abortRecording();
        WorkManager workManager = WorkManager.getInstance(activity);
        waitFor(() -> {
            try {
                return workManager.getWorkInfosByTag(UploadWorker.class.getName()).get().stream().allMatch(work -> work.getState().isFinished());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20000);
        server.stop();
    }
}
