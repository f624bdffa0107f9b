/*
 * Takes one ambient-temperature reading, sorts it into a bucket and passes the result to
 * DeviceMonitor.addThermalState. It then stays unregistered.
 */
package app.metrics;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class TemperatureSensorListener implements SensorEventListener {
    public final DeviceMonitor controller;
    public final SensorManager sensorManager;

    public TemperatureSensorListener(DeviceMonitor controller, SensorManager sensorManager) {
        this.controller = controller;
        this.sensorManager = sensorManager;
    }

    // Takes a single reading and buckets it into 0..3, or -1 when the reading is invalid
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Unregistering first makes this a one-shot listener: only the first event after
        // registration is used.
        this.sensorManager.unregisterListener(this);

        // For an ambient temperature sensor, values[0] is the temperature in degrees Celsius.
        float temperature = sensorEvent.values[0];

        if (!Float.isNaN(temperature)) {
            if (temperature <= 40.0F) {
                this.controller.addThermalState(0);
            } else if (temperature <= 55.0F) {
                this.controller.addThermalState(1);
            } else if (temperature <= 70.0F) {
                this.controller.addThermalState(2);
            } else {
                this.controller.addThermalState(3);
            }
        } else {
            this.controller.addThermalState(-1);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
