/*
 * The start: the game's side under Robolectric, the Android host. The host's part starts the
 * stand-in servers, registers the device's encoders, launches SyteRaUnityPlayerActivity with
 * WorkManager's startup provider and reports its Unity surface created; then it does what the
 * game's Unity scripts do: start metrics, log events, sign in with Google. It lets one short chunk
 * record and upload, and prints what the servers received.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.metrics.MetricsApi;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.sytera.player.SyteRaUnityPlayerActivity;
import com.sytera.plugininterface.avauthentication.AuthenticationManager;
import com.zenravex.core.IVConsentFormActivity;
import com.zenravex.unity.ZenraVexManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // The host: servers (3 s of recording), the device's encoders, the game's activity.
        MetricsServer server = new MetricsServer(256000, 5, 3, 3, "E", "match_start");
        MetricsApi.httpClient = server.client();
        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, passThrough));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, passThrough));
        Activity activity = Robolectric.buildActivity(SyteRaUnityPlayerActivity.class).setup().get();
        activity.getContentResolver().acquireContentProviderClient(activity.getPackageName() + ".androidx-startup").close();

        // The game's Unity scripts.
        ZenraVexManagement metrics = new ZenraVexManagement(activity, "demo", "pool", true, true, "https://policy.example/privacy");
        SurfaceView view = activity.findViewById(activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        metrics.LogEvent("menu_open");
        metrics.LogEvent("shop", 7, 250);
        metrics.LogEvent("buy", 4, "gold");
        AuthenticationManager authentication = new AuthenticationManager(activity, token -> System.out.println("Signed in, ID token: " + token));
        authentication.AuthenticateWithGoogle("pool-battler-server-client");

        // The host: the user picks an account, then agrees on the consent form.
        shadowOf(activity).callOnActivityResult(90210, Activity.RESULT_OK, new Intent().putExtra(SignInCredential.EXTRA_ID_TOKEN, "id-token-of-the-picked-account"));
        Intent consent = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(IVConsentFormActivity.class, consent).setup().get().findViewById(com.zenravex.core.R.id.ConsentButton).performClick();

        long end = System.currentTimeMillis() + 30000;
        while ((server.received("/device/session/logMetrics").isEmpty() || server.received("/device/log/batch").isEmpty()
                || server.received("/device/log").isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("The servers received:");
        for (MetricsServer.Received received : server.received(null)) {
            String what = received.fileName != null ? received.fileName + " (" + received.file.length + " bytes)" : received.body;
            System.out.println("  " + received.path + "  " + (what.length() > 160 ? what.substring(0, 160) + "..." : what));
        }
        server.stop();
    }
}
