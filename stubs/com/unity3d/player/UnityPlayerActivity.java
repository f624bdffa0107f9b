/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt): an Activity that
 * shows one SurfaceView with the id unitySurfaceView, drawn plainly in one solid colour where the
 * engine would render the game. onActivityResult stays overridable.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(0x1b, 0x6e, 0x3a));
            }
        };
        view.setWillNotDraw(false);
        view.setId(getResources().getIdentifier("unitySurfaceView", "id", getPackageName()));
        setContentView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
