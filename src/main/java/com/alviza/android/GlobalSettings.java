/*
 * Caches, on the first call, whether the installed package is debuggable, and exposes API-level
 * flags that are fixed when the class loads.
 */
package com.alviza.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class GlobalSettings {

    /**
     * Null means not yet checked. The field is public and mutable, so setting it back to null
     * makes the next call check again.
     */
    public static Boolean releaseBuildCache = null;

    public static boolean isReleaseBuild(Context context) {
        if (releaseBuildCache == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                int appFlags = packageInfo.applicationInfo.flags;
                // The build counts as release when the FLAG_DEBUGGABLE bit is clear; the
                // signatures requested above are not read.
                boolean isRelease = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
                releaseBuildCache = isRelease;
            } catch (Exception e) {
                Log.w("Exception thrown when detecting if app is signed by a release keystore." , e);
                // If the package info can't be read, the build is treated as release.
                releaseBuildCache = true;
            }
        }
        return releaseBuildCache;
    }

    // Convenience API-level variables
    public static final boolean isApi14 = Build.VERSION.SDK_INT >= 14;
    public static final boolean isApi19 = Build.VERSION.SDK_INT >= 19;
    public static final boolean isApi21 = Build.VERSION.SDK_INT >= 21;
}
