/*
 * Passes each activity result, after the Unity base class has handled it, to the shared
 * AuthenticationManager so that sign-in intents launched from this activity can finish.
 */
package com.sytera.player;

import android.content.Intent;

import com.sytera.plugininterface.avauthentication.AuthenticationManager;
import com.unity3d.player.UnityPlayerActivity;

public class SyteRaUnityPlayerActivity extends UnityPlayerActivity
{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before any manager has been constructed are dropped.
        if(AuthenticationManager.Instance != null)
        {
            AuthenticationManager.Instance.HandleActivityResult(requestCode, data);
        }
    }
}
