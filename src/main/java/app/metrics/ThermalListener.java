/*
 * Passes each thermal status from PowerManager unchanged to DeviceMonitor.addThermalState, with
 * the DeviceMonitor supplied at construction.
 */
package app.metrics;

import android.os.PowerManager;

// Forwards thermal status changes to the device monitor
public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
    public final DeviceMonitor controller;

    public ThermalListener(DeviceMonitor controller) {
        this.controller = controller;
    }

    @Override
    public void onThermalStatusChanged(int status) {
        this.controller.addThermalState(status);
    }
}
