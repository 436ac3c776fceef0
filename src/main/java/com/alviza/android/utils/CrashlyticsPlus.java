package com.alviza.android.utils;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.GlobalSettings;
import com.crashlytics.android.Crashlytics;

/**
 * Convenience class for logging to Crashlytics
 */
public class CrashlyticsPlus {
    /**
     * Returns whether Crashlytics logging is enabled at the moment.
     */
    public static boolean isEnabled() {
        return GlobalSettings.isReleaseBuild(ContactsPlusBaseApplication.getInstance());
    }

    public static void log(String message) {
        // Messages are sent only in release builds; otherwise they are dropped silently.
        if (isEnabled()) {
            Crashlytics.log(message);
        }
    }
}
