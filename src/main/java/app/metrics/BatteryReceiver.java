/*
 * Forwards system battery and power-save broadcasts into the DeviceMonitor reached through the
 * holder. A battery change becomes a level fraction passed to addBatteryLevel. A power-save change
 * is appended directly as a timed state entry.
 */
package app.metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.HashMap;

public final class BatteryReceiver extends BroadcastReceiver {
    public final ControllerHolder monitorRef;

    public BatteryReceiver(ControllerHolder holder) {
        this.monitorRef = holder;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level 80 with scale 100 gives 8000 / 100 / 100 = 0.8.
            float batteryPct = ((float) (level * 100) / scale) / 100.0F;
            monitorRef.controller.addBatteryLevel(batteryPct);
        }
        if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as power save off; every broadcast appends an entry,
            // even when the state is unchanged.
            boolean saveMode = pm != null && pm.isPowerSaveMode();
            DeviceMonitor monitor = monitorRef.controller;
            HashMap entry = new HashMap();
            entry.put("time", (long) monitor.elapsedTime);
            entry.put("state", saveMode);
            monitor.powerSaveEvents.add(entry);
        }
    }
}
