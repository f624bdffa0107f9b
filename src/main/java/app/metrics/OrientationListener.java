/*
 * Forwards every orientation reading to DeviceMonitor.addOrientation. The value is in degrees 0 to
 * 359, or -1 when the device is flat. The activity serves only as the listener's context.
 */
package app.metrics;

import android.app.Activity;
import android.view.OrientationEventListener;

public final class OrientationListener extends OrientationEventListener {
    public final DeviceMonitor controller;

    public OrientationListener(DeviceMonitor controller, Activity activity) {
        super(activity);

        this.controller = controller;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.controller.addOrientation(orientation);
    }
}
