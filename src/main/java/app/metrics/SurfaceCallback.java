/*
 * Mirrors whether the main surface exists into the recorder's surfaceReady flag: true on creation,
 * false on destruction. Size and format changes are ignored.
 */
package app.metrics;

import android.view.SurfaceHolder;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final IVRecorder owner;

    public SurfaceCallback(IVRecorder owner) {
        this.owner = owner;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        owner.surfaceReady = true;
        MetricsUtils.logDebug("Main Surface onSurfaceCreated");
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        owner.surfaceReady = false;
        MetricsUtils.logDebug("Main Surface onSurfaceDestroyed");
    }
}
