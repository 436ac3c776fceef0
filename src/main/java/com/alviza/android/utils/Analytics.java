package com.alviza.android.utils;

import android.content.Context;

/**
 * Usage tracking. The analytics service itself is not part of this build: events and timings are
 * written to the log.
 */
public class Analytics {

    public static void initTracker(Context context) {
        LogUtils.verbose("Analytics tracker for " + context.getPackageName());
    }

    public static void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, 0);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        LogUtils.verbose("Analytics event: " + category + " / " + action + " / " + label + " / " + value);
    }

    public static void trackTiming(String category, long millis, String name) {
        LogUtils.verbose("Analytics timing: " + category + " / " + name + " / " + millis + " ms");
    }
}
