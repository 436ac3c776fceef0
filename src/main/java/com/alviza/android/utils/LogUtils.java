/*
 * Sends every log line to android.util.Log under the one TAG. debugMarked, verbose, error and
 * logForClass use fixed priorities, while logLevel and logLevelWithThrowable map a numeric level
 * through priority().
 */
package com.alviza.android.utils;

import android.util.Log;

/**
 * Writes the project's log lines to android.util.Log under one tag. Levels: 0 error, 1 warning,
 * anything higher debug.
 */
public class LogUtils {
    private static final String TAG = "Alviza";

    public static void debugMarked(String message) {
        Log.d(TAG, "*** " + message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void verboseWithException(String message, Throwable t) {
        Log.v(TAG, message, t);
    }

    public static void logLevel(int level, String message) {
        Log.println(priority(level), TAG, message);
    }

    public static void logLevelWithThrowable(int level, String message, Throwable t) {
        // Log.println takes no throwable, so the stack trace is added as text after a newline.
        Log.println(priority(level), TAG, message + '\n' + Log.getStackTraceString(t));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logForClass(Class c, String message) {
        Log.d(TAG, c.getSimpleName() + ": " + message);
    }

    private static int priority(int level) {
        // Negative levels count as errors too: -1 and 0 give ERROR, 1 gives WARN, and 2 or more
        // give DEBUG.
        return level <= 0 ? Log.ERROR : (level == 1 ? Log.WARN : Log.DEBUG);
    }
}
