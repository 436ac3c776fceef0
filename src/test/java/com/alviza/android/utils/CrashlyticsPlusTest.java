/*
 * Checks that CrashlyticsPlus.log writes to the "Crashlytics" log tag while the build counts as a
 * release, and stops once GlobalSettings.releaseBuildCache is set to false. tearDown clears the
 * cache so later tests work out the build type again.
 */
package com.alviza.android.utils;

import static org.junit.Assert.assertEquals;

import com.alviza.android.GlobalSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsPlusTest {

    @After
    public void tearDown() {
        GlobalSettings.releaseBuildCache = null;
    }

    @Test
    public void crashLogReachesTheReporterInReleaseBuildsOnly() {
        // With the cache unset the build counts as a release, as ApplicationStartTest also
        // expects, so this message is logged.
        CrashlyticsPlus.log("released");
        GlobalSettings.releaseBuildCache = false;
        CrashlyticsPlus.log("debugging");

        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").size());
        assertEquals("released", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
    }
}
