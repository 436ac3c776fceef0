/*
 * Stand-in for the crash reporter's SDK (not part of this build): log lines go to the Android log
 * under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
