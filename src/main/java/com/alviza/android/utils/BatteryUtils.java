package com.alviza.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtils {
    private static final int LOW_PERCENT = 15;

    /**
     * Read from the sticky battery broadcast: OK while plugged in or above 15%, and when no
     * battery state is known.
     */
    public static boolean isBatteryOk(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return true;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 || level < 0 || level * 100 > LOW_PERCENT * scale;
    }
}
