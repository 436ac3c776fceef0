/*
 * Gates logging on a remote on/off flag. checkLoggingStatus fetches the flag and saves it in the
 * default SharedPreferences. log uses the cached or saved flag to decide whether to pass each item
 * to a lazily created RemoteLogger.
 */
package com.alviza.android.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.LogUtils;

public class DataLogger {

	private static final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(ContactsPlusBaseApplication.getInstance());

	private static Boolean loggingStatus;

	/**
	 * On success the fetched flag updates both the static cache and the preference. On an
	 * exception neither changes and the saved value is returned, false if none was ever saved. The
	 * commit in finally runs on both paths.
	 */
	public static boolean checkLoggingStatus() {
		LogUtils.debugMarked("Checking logging status");
		SharedPreferences.Editor editor = prefs.edit();
		try {
			boolean newStatus = RemoteClient.fetchLogStatus();
			editor.putBoolean("loggingStatus", newStatus);
			return loggingStatus = newStatus;
		} catch (Exception e) {
			LogUtils.verbose("Can't check logging status, leaving old status");
			e.printStackTrace();
			return prefs.getBoolean("loggingStatus", false);
		} finally {
			editor.commit();
		}
	}

	private static IDataLogger logger;
	private static IDataLogger createRemoteLogger() {
		return new RemoteLogger(ContactsPlusBaseApplication.getInstance());
	}

	public synchronized static void log(DataItem item) {
		// The first call loads the flag from preferences. Later calls reuse the cache, which only
		// checkLoggingStatus refreshes.
		if(loggingStatus == null)
			loggingStatus = prefs.getBoolean("loggingStatus", false);
		if(loggingStatus) {
			if(logger == null)
				logger = createRemoteLogger();
			logger.log(item);
		}
	}

}
