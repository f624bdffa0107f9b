/*
 * Tests how AuthenticationManager turns sign-in outcomes into ID tokens passed to its callback.
 * The one-tap path launches an IntentSender request and reads the token from the activity result;
 * when that launch does not happen, the token comes from the extras of the intent that started the
 * activity.
 */
package com.sytera.plugininterface.avauthentication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sytera.player.SyteRaUnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {
    /**
     * Collects every token delivered to the callback in order, empty strings included.
     */
    private final List<String> tokens = new ArrayList<>();

    @Test
    public void oneTapResultDeliversItsTokenAndFallsBackWithoutCredential() {
        SyteRaUnityPlayerActivity activity = Robolectric.buildActivity(SyteRaUnityPlayerActivity.class).setup().get();
        new AuthenticationManager(activity, tokens::add).AuthenticateWithGoogle("server-client-1");
        // With a nonempty server client id the sign-in request is launched through an IntentSender
        // with request code 90210.
        assertEquals(90210, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Of the three results, the OK one delivers its token, the cancelled one delivers an empty
        // string, and the one with another request code is ignored, which is why exactly two
        // entries arrive.
        shadowOf(activity).callOnActivityResult(90210, Activity.RESULT_OK, new Intent().putExtra(SignInCredential.EXTRA_ID_TOKEN, "picked-account-token"));
        shadowOf(activity).callOnActivityResult(90210, Activity.RESULT_CANCELED, new Intent());
        shadowOf(activity).callOnActivityResult(4242, Activity.RESULT_OK, new Intent().putExtra(SignInCredential.EXTRA_ID_TOKEN, "other"));

        assertEquals(List.of("picked-account-token", ""), tokens);
    }

    @Test
    public void failedBeginSignInTakesTheAccountOnTheActivityIntent() {
        Intent launch = new Intent().putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "signed-in-account-token");
        SyteRaUnityPlayerActivity activity = Robolectric.buildActivity(SyteRaUnityPlayerActivity.class, launch).setup().get();
        // With an empty client id no IntentSender request is made, and the manager falls back to
        // the GoogleSignInAccount token in the launch intent's extras.
        new AuthenticationManager(activity, tokens::add).AuthenticateWithGoogle("");

        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(List.of("signed-in-account-token"), tokens);
    }
}
