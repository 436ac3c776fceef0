/*
 * Starts activities without crashing when no app handles the intent or permission is denied. It
 * also resolves an intent to a concrete component and checks whether the CONTACTS_PLUS_PACKAGE
 * package is installed. startActivitySafely is tryStartActivity with the error toast turned on; a
 * caller that wants a fallback calls tryStartActivity with showError false and checks the returned
 * boolean.
 */
package com.alviza.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.alviza.android.widget.R;

public class ContextUtils {
    /**
     * The package that the download dialog links to.
     */
    public static final String CONTACTS_PLUS_PACKAGE = "com.alviza.android";

    /**
     * Starts the activity, or shows the unknown-intent toast when nothing can open it.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        return tryStartActivity(context, intent, true);
    }

    public static boolean tryStartActivity(Context context, Intent intent, boolean showError) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtils.logLevel(1, "Unable to start " + intent + ": " + e);
            if (showError) {
                Toast.makeText(context, R.string.unknown_intent, Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

    /**
     * The intent aimed at the activity that handles it, or null when none does.
     */
    public static Intent resolveIntent(PackageManager packageManager, Intent intent) {
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        // A copy is made so the caller's intent stays as it was; only the copy names the resolved
        // package and class.
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public static Intent getLaunchableIntent(PackageManager packageManager, Intent intent) {
        // Same result as resolveIntent, including null when no activity handles the intent.
        return resolveIntent(packageManager, intent);
    }

    public static boolean isContactsPlusInstalled(PackageManager packageManager) {
        try {
            // Flags 0 asks only whether the package exists; NameNotFoundException means it is not
            // installed.
            packageManager.getPackageInfo(CONTACTS_PLUS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
