/*
 * Builds a timeline of device conditions for one session: thermal state, power-save mode, memory
 * use, battery level, screen orientation and window focus. Each condition is a list of maps
 * holding a "time" plus a value. The constructor connects the live sources: a thermal listener on
 * API 29 and later, a battery and power-save receiver, and an orientation listener; release
 * disconnects them and ends the sampler when the activity ends.
 * startMonitoring clears every list, seeds each with a current reading and starts a five-second
 * memory sampler. Most add methods drop a reading equal to the previous one, so the lists record
 * changes rather than raw samples.
 */
package app.metrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DeviceMonitor {
    public final Activity activity;
    /**
     * Truncated to a long and stamped onto every entry; startMonitoring resets it to zero, and
     * nothing in this class advances it.
     */
    public float elapsedTime;
    /**
     * Wall-clock milliseconds taken at the last startMonitoring call, stored in a float.
     */
    public float startTime;

    /**
     * Every list holds HashMap entries with a "time" key and one or two value keys;
     * startMonitoring clears them in place, so references held elsewhere see the reset.
     */
    public final ArrayList thermalEvents = new ArrayList();
    public final ArrayList powerSaveEvents = new ArrayList();
    public final ArrayList memoryEvents = new ArrayList();
    public final ArrayList batteryEvents = new ArrayList();
    public final ArrayList orientationEvents = new ArrayList();
    public final ArrayList focusEvents = new ArrayList();
    public final ArrayList sessionMarks = new ArrayList();
    /**
     * Single-thread executor owned by this monitor, so memory sampling runs on its thread rather
     * than the caller's.
     */
    public final ScheduledExecutorService scheduler;
    /**
     * Kept so that a repeated startMonitoring can cancel the previous periodic task before
     * starting a new one.
     */
    public ScheduledFuture memorySampler;
    public float lastSampleTime;
    /**
     * The live sources that the constructor connects and release disconnects; thermalListener
     * stays null below API 29.
     */
    public ThermalListener thermalListener;
    public final BatteryReceiver receiver;
    public final OrientationEventListener orientationListener;

    /**
     * Appends only when the level differs from the last recorded level, so repeated broadcasts
     * with the same value add nothing; the first call always appends.
     */
    public final void addBatteryLevel(float level) {
        if (batteryEvents.isEmpty() || level != ((Float)((HashMap)batteryEvents.get(batteryEvents.size() - 1)).get("level")).floatValue()) {
            HashMap entry = new HashMap();
            entry.put("time", (long)elapsedTime);
            entry.put("level", level);
            batteryEvents.add(entry);
        }
    }

    /**
     * Maps a status code to a label and appends it; codes outside 0 to 6 return before anything is
     * stored, so the -1 passed from startMonitoring records nothing. Repeated identical states are
     * all kept.
     */
    public final void addThermalState(int status) {
        String state;
        HashMap entry = new HashMap(2);
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE:
                state = "Nominal";
                break;
            case PowerManager.THERMAL_STATUS_LIGHT:
                state = "Fair";
                break;
            case PowerManager.THERMAL_STATUS_MODERATE:
                state = "Serious";
                break;
            case PowerManager.THERMAL_STATUS_SEVERE:
            case PowerManager.THERMAL_STATUS_CRITICAL:
            case PowerManager.THERMAL_STATUS_EMERGENCY:
            case PowerManager.THERMAL_STATUS_SHUTDOWN:
                state = "Critical";
                break;
            default:
                return;
        }
        entry.put("time", (long)elapsedTime);
        entry.put("state", state);
        thermalEvents.add(entry);
    }

    /**
     * Synchronized, like startMonitoring, because the sampler calls it on the scheduler's thread.
     */
    public final synchronized void addMemorySample(final Debug.MemoryInfo memoryInfo) {
        // Total PSS divided by 1024 and truncated, e.g. 153700 becomes 150.
        int usage = (int)(memoryInfo.getTotalPss() / 1024.0F);
        if (!memoryEvents.isEmpty()) {
            HashMap last = (HashMap)memoryEvents.get(memoryEvents.size() - 1);
            // Starting from MIN_VALUE means an entry without "usage" never matches, so the new
            // sample is appended.
            int lastUsage = Integer.MIN_VALUE;
            Object lastValue = last.get("usage");
            if (lastValue != null) {
                lastUsage = (Integer)lastValue;
            }

            // Unchanged usage is dropped, so only changes in whole units of 1024 create entries.
            if (usage == lastUsage) {
                return;
            }
        }

        HashMap entry = new HashMap();
        entry.put("time", (long)elapsedTime);
        entry.put("usage", usage);
        memoryEvents.add(entry);
    }

    /**
     * Buckets degrees into quarters centred on 0, 90, 180 and 270: 20 or 330 give Portrait, 90
     * gives LandscapeRight, 200 gives PortraitUpsideDown and 250 gives LandscapeLeft. A negative
     * value is below 45 and counts as Portrait.
     */
    public final void addOrientation(int degrees) {
        String orientation;
        if (degrees >= 315 || degrees < 45) {
            orientation = "Portrait";
        } else if (degrees < 135) {
            orientation = "LandscapeRight";
        } else if (degrees < 225) {
            orientation = "PortraitUpsideDown";
        } else {
            orientation = "LandscapeLeft";
        }

        if (!orientationEvents.isEmpty()) {
            HashMap last = (HashMap)orientationEvents.get(orientationEvents.size() - 1);
            // Reference comparison; stored orientations come from the literals above, so repeating
            // the current orientation returns here.
            if (last.get("orientation") == orientation) {
                return;
            }

            Object lastTime = last.get("time");
            long lastTimestamp;
            // An entry without "time" counts as just made, so the one-second window below applies.
            if (lastTime == null) {
                lastTimestamp = (long)elapsedTime;
            } else {
                lastTimestamp = (Long)lastTime;
            }

            // Changes within one second replace the last entry instead of adding a new one
            if ((long)elapsedTime - lastTimestamp < 1000L) {
                // If the entry before last already holds the new orientation, the short-lived last
                // entry is dropped: after Portrait at 0, LandscapeRight at 500 and Portrait again
                // at 800, the list ends with Portrait at 0.
                if (orientationEvents.size() > 1) {
                    if (((HashMap)orientationEvents.get(orientationEvents.size() - 2)).get("orientation") == orientation) {
                        orientationEvents.remove(orientationEvents.size() - 1);
                        return;
                    }
                }

                // Otherwise the last entry is rewritten in place: Portrait at 0 followed by
                // LandscapeRight at 600 leaves a single LandscapeRight at 600.
                last.remove("orientation");
                last.remove("time");
                last.put("orientation", orientation);
                last.put("time", (long)elapsedTime);
                return;
            }
        }

        // Reached for the first entry, or when the last entry is at least 1000 older.
        HashMap entry = new HashMap();
        entry.put("time", (long)elapsedTime);
        entry.put("orientation", orientation);
        orientationEvents.add(entry);
    }

    /**
     * Every call appends with no check against the previous state; "state" holds the boolean and
     * "reason" holds its label.
     */
    public final void addFocusChange(boolean hasFocus) {
        HashMap entry = new HashMap();
        entry.put("time", (long)elapsedTime);
        entry.put("state", hasFocus);
        String reason;
        if (hasFocus) {
            reason = "GainedFocus";
        } else {
            reason = "LostFocus";
        }

        entry.put("reason", reason);
        focusEvents.add(entry);
    }

    /**
     * Each call restarts the timeline: it resets elapsedTime, empties every list, including
     * sessionMarks, and then records one starting value per category.
     */
    public final synchronized void startMonitoring() {
        elapsedTime = 0.0F;
        startTime = (new Date()).getTime();
        sessionMarks.clear();
        thermalEvents.clear();
        memoryEvents.clear();
        powerSaveEvents.clear();
        batteryEvents.clear();
        orientationEvents.clear();
        focusEvents.clear();
        thermalCheck:
        {
            // API 29 and later read the status from PowerManager; older versions try kernel
            // temperature files first and then an ambient temperature sensor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
                addThermalState(powerManager.getCurrentThermalStatus());
            } else {
                String[] temperatureFiles = new String[]{"/sys/class/thermal/thermal_zone0/temp", "/sys/class/hwmon/hwmon0/temp1_input"};

                // The first file that yields a number decides the state, and the labelled break
                // skips the rest, including the sensor. Missing files, read errors and parse
                // errors are swallowed, and the next path is tried.
                for (String path : temperatureFiles) {
                    try {
                        File file = new File(path);
                        if (file.exists()) {
                            BufferedReader reader = new BufferedReader(new FileReader(file));
                            String line = reader.readLine();
                            reader.close();
                            if (line != null) {
                                // Files report millidegrees Celsius
                                float temperature = Float.parseFloat(line) / 1000.0F;
                                if (!Float.isNaN(temperature)) {
                                    // A file value of 48500 gives 48.5, which lands in the second
                                    // band and records status 1, "Fair".
                                    if (temperature <= 40.0F) {
                                        addThermalState(0);
                                    } else if (temperature <= 55.0F) {
                                        addThermalState(1);
                                    } else if (temperature <= 70.0F) {
                                        addThermalState(2);
                                    } else {
                                        addThermalState(3);
                                    }

                                    break thermalCheck;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
                Sensor temperatureSensor;
                // Reached only when no file gave a usable value; the listener reports later, and
                // without a sensor the -1 call adds no entry.
                if (sensorManager != null && (temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)) != null) {
                    sensorManager.registerListener(new TemperatureSensorListener(this, sensorManager), temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    addThermalState(-1);
                }
            }
        }

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver only returns the last sticky battery broadcast; when there is none, -1
        // is recorded as the level.
        Intent batteryStatus = activity.registerReceiver(null, batteryFilter);
        if (batteryStatus == null) {
            addBatteryLevel(-1.0F);
        } else {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level as a fraction of scale: level 57 with scale 100 gives 5700 / 100 / 100 = 0.57.
            addBatteryLevel((float)(level * 100) / scale / 100.0F);
        }

        // Power-save state is always appended here, even when it matches the last entry.
        boolean powerSaveMode = ((PowerManager)activity.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        HashMap powerSaveEntry = new HashMap();
        powerSaveEntry.put("time", (long)elapsedTime);
        powerSaveEntry.put("state", powerSaveMode);
        powerSaveEvents.add(powerSaveEntry);
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        addMemorySample(memoryInfo);
        // Cancelling any earlier sampler keeps only one running; true interrupts a sample in
        // progress.
        if (memorySampler != null && !memorySampler.isCancelled()) {
            memorySampler.cancel(true);
        }

        // The first sample comes after 5 seconds, and each later one 5 seconds after the previous
        // sample finishes.
        memorySampler = scheduler.scheduleWithFixedDelay(() -> {
            Debug.MemoryInfo sample = new Debug.MemoryInfo();
            Debug.getMemoryInfo(sample);
            addMemorySample(sample);
        }, 5L, 5L, TimeUnit.SECONDS);
        // Display rotation values become degrees so addOrientation's buckets apply: 1 becomes 90
        // and LandscapeRight, and anything other than 0, 1 or 2 becomes 270.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                addOrientation(0);
                break;
            case Surface.ROTATION_90:
                addOrientation(90);
                break;
            case Surface.ROTATION_180:
                addOrientation(180);
                break;
            default:
                addOrientation(270);
        }
    }

    /**
     * Registers the live sources, which feed the same lists; entries that arrive before
     * startMonitoring are discarded when it clears them.
     */
    public DeviceMonitor(Activity activity) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.activity = activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
            thermalListener = new ThermalListener(this);
            powerManager.addThermalStatusListener(thermalListener);
        }

        // The receiver reaches this monitor through a ControllerHolder rather than holding it
        // directly.
        receiver = new BatteryReceiver(new ControllerHolder(this));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        activity.registerReceiver(receiver, filter);
        orientationListener = new OrientationListener(this, activity);
        // Enabled only when the device can report orientation; otherwise the reading taken in
        // startMonitoring is the only one.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

    }

    /**
     * The activity's end: disconnects the live sources and ends the sampler's thread.
     */
    public final void release() {
        if (thermalListener != null) {
            ((PowerManager)activity.getSystemService(Context.POWER_SERVICE)).removeThermalStatusListener(thermalListener);
        }
        activity.unregisterReceiver(receiver);
        orientationListener.disable();
        scheduler.shutdownNow();
    }
}
