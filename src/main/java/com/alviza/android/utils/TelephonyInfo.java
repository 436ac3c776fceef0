/*
 * Keeps one process-wide TelephonyManager taken from the application context. It answers whether
 * the device has more than one SIM slot and whether slot 0 or slot 1 holds a ready SIM. Per-slot
 * checks need API 26; below that, only slot 0 can be reported ready.
 */
package com.alviza.android.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The device's SIM slots and whether each holds a ready SIM.
 */
public class TelephonyInfo {
    private static TelephonyInfo instance;
    private final TelephonyManager telephony;

    private TelephonyInfo(Context context) {
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton holds no activity.
            instance = new TelephonyInfo(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isDualSim() {
        // getPhoneCount needs API 23, so older devices are always reported as single-SIM.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telephony.getPhoneCount() > 1;
    }

    public boolean isSim1Ready() {
        return isSimReady(0);
    }

    public boolean isSim2Ready() {
        return isSimReady(1);
    }

    private boolean isSimReady(int slot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return telephony.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
        }
        // Before API 26 only the no-argument state is available, and it is used for slot 0 alone,
        // so slot 1 is always false there.
        return slot == 0 && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
