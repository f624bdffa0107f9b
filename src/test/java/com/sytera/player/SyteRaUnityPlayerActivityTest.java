/*
 * Checks that the Unity player activity has a SurfaceView with the id unitySurfaceView and that it
 * passes activity results only to the most recently created AuthenticationManager.
 */
package com.sytera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.sytera.plugininterface.avauthentication.AuthenticationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyteRaUnityPlayerActivityTest {
    @Test
    public void launchesWithUnitySurfaceAndForwardsResultsToNewestManager() {
        ActivityController<SyteRaUnityPlayerActivity> controller = Robolectric.buildActivity(SyteRaUnityPlayerActivity.class).setup();
        SyteRaUnityPlayerActivity activity = controller.get();
        // getIdentifier returns 0 when no resource of that name exists, so a nonzero id shows the
        // layout defines the surface view.
        int id = activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName());
        assertTrue(id != 0);
        assertTrue(activity.findViewById(id) instanceof SurfaceView);

        List<String> older = new ArrayList<>();
        List<String> newest = new ArrayList<>();
        // Two managers on the same activity: only the second one's callback may receive the token,
        // so creating a manager replaces the earlier one as the receiver of results.
        new AuthenticationManager(activity, older::add);
        new AuthenticationManager(activity, newest::add);
        // 90210 is the request code the manager's sign-in request uses, as the
        // AuthenticationManager test checks.
        shadowOf(activity).callOnActivityResult(90210, Activity.RESULT_OK, new Intent().putExtra(SignInCredential.EXTRA_ID_TOKEN, "token-1"));

        assertEquals(List.of("token-1"), newest);
        assertTrue(older.isEmpty());
        controller.pause().stop().destroy();
    }
}
