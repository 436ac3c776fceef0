/*
 * Wraps three SharedPreferences files behind static getters and setters: the default preferences
 * for display, theme, debug and dual SIM options; a private backup file for backup identity,
 * results and server addresses; and a timestamps file keyed by names the caller chooses. init must
 * run before any accessor, because the three preference fields start out null; the application
 * calls it from its own onCreate. parseFilterSelector turns a stored "type::params" string into a
 * contacts filter and falls back to all contacts. The dual SIM answer is worked out on the first
 * call and then kept in a static field.
 */
package com.alviza.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alviza.android.board.filters.AccountFilter;
import com.alviza.android.board.filters.GlobalFilter;
import com.alviza.android.board.filters.GroupFilter;
import com.alviza.android.board.filters.SIMFilter;
import com.alviza.android.board.filters.UserDefinedFilter;
import com.alviza.android.model.IContactsFilterSelector;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.TelephonyInfo;

import java.util.Collection;
import java.util.HashSet;

public class ContactsPlusBaseSettings {

    /**
     * Null until init runs, so any default-preference accessor called earlier throws
     * NullPointerException.
     */
    private static SharedPreferences defaultPrefs;
    private static SharedPreferences backupPrefs;
    private static SharedPreferences timestampPrefs;

    public static void init(Context context) {
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Mode 0 equals Context.MODE_PRIVATE, the same mode the backup file is opened with.
        timestampPrefs = context.getSharedPreferences("timestamps.prefs.file", 0);
        initBackupPrefs(context);
    }

    private static void initBackupPrefs(Context context) {
        backupPrefs = context.getSharedPreferences("backup-prefs", Context.MODE_PRIVATE);
    }

    //======================================================================
    //                           Attributes
    //======================================================================

    public static boolean isShowOnlyWithNumbers() {
        return defaultPrefs.getBoolean("showOnlyWithNumbers", false);
    }

    public static boolean isShowStarredContactsFirst() {
        return defaultPrefs.getBoolean("showStarredContactsFirst", false);
    }

    public static boolean isDisplayNameAltSupported() {
        return defaultPrefs.getBoolean("displayNameAltSupported", true);
    }

    public static void setDisplayNameAltSupported(boolean supported) {
        defaultPrefs.edit().putBoolean("displayNameAltSupported", supported).commit();
    }

    public static boolean isDisplayByLastName() {
        return defaultPrefs.getBoolean("displayByLastName", false);
    }

    public static String getSearchLang() {
        return defaultPrefs.getString("searchLang", "English / Latin");
    }

    public static boolean isShowGroupCounters() {
        // The default depends on the platform: counters are on only above API level 7 (ECLAIR_MR1)
        // unless the user has stored a value.
        return defaultPrefs.getBoolean("showGroupCounters", Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1);
    }

    public static IContactsFilterSelector parseFilterSelector(String filterConfig) {
        // Format: "<filter type>::<filter parameters...>"
        IContactsFilterSelector result = null;
        // A limit of -1 keeps trailing empty fields, so "2::acct::" splits into three entries with
        // an empty last one. For example, "3::42::Friends::5" gives ["3","42","Friends","5"].
        String[] param = TextUtils.isEmpty(filterConfig)? null : filterConfig.split("::", -1);
        // A null, empty or "::"-free string skips the parsing and ends as ALL_CONTACTS.
        if (param!=null && param.length>1) {
            try {
                // A non-numeric type throws NumberFormatException, which is caught below. An
                // unknown number takes the default branch and also ends as ALL_CONTACTS.
                switch (Integer.valueOf(param[0])) {
                    case 1:
                        // check static filters etc.
                        for (GlobalFilter f : GlobalFilter.DEFAULT_FILTERS) {
                            if (f.getSelection().equals(param[1])) {
                                result = f;
                                break;
                            }
                        }
                        if (result == null) {
                            // if still null, check the application's own global filters
                            for (GlobalFilter f : ContactsPlusBaseApplication.getInstance().getGlobalFilters()) {
                                if (f.getSelection().equals(param[1])) {
                                    result = f;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (result == null) {
                            // This needs a third field, so "2::acct" throws
                            // ArrayIndexOutOfBoundsException, which is logged and leaves
                            // ALL_CONTACTS.
                            result = AccountFilter.getInstance(param[1], param[2]);
                        }
                        break;
                    case 3:
                        if (result == null) {
                            // The group id must parse as a long and the fourth field as an int;
                            // either failure is a NumberFormatException. "3::42::Friends::5"
                            // yields group 42, "Friends", 5.
                            result = GroupFilter.getInstance(Long.valueOf(param[1]), param[2], Integer.parseInt(param[3]));
                        }
                        break;
                    case 4:
                        if (result == null) {
                            // Types 4 and 5 ignore their parameters, but the length check above
                            // still requires a "::", as in "4::".
                            result = SIMFilter.getInstance();
                        }
                        break;
                    case 5:
                        if (result == null) {
                            result = UserDefinedFilter.getInstance();
                        }
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException nfe) {
                LogUtils.logLevel(1, "Unable to read filter type " + filterConfig);
            } catch (ArrayIndexOutOfBoundsException oobe) {
                LogUtils.logLevel(1, "Missing info in filter type " + filterConfig);
            }
        }

        // Callers never get null: every parse failure or unmatched selection falls back to
        // ALL_CONTACTS.
        return (result == null) ? GlobalFilter.ALL_CONTACTS : result;
    }

    public static boolean isAlvizaDebug() {
        return defaultPrefs.getBoolean("alvizaDebug", false);
    }

    //======================================================================
    //                             BACKUP
    //======================================================================

    private static int lastPrefsVersion = -1;
    /**
     * Raw set of preference key names, filled once by the static block when the class loads; a key
     * added twice is stored only once.
     */
    private static final Collection backupKeys = new HashSet();

    static {
        backupKeys.add("uniqueId");
        backupKeys.add("backupUserId");
        backupKeys.add("gcmRegistrationId");
        backupKeys.add("accountSum");
        backupKeys.add("backupParam");
        backupKeys.add("backup");
        // backup size limits
        backupKeys.add("backupLimit");
        backupKeys.add("backupLimitNotified");
        backupKeys.add("backupLimitAlmost");
        backupKeys.add("backupLimitAlmostNotified");
        backupKeys.add("backupStatus");
        backupKeys.add("backupFirstDevice");
        backupKeys.add("preliminaryBackupDone");
        backupKeys.add("preliminaryBackupProgress");
        backupKeys.add("preliminaryBackupUserID");
        backupKeys.add("preliminaryBackupVersion");
        backupKeys.add("firstSyncStarted");
        backupKeys.add("firstSyncDone");
        backupKeys.add("firstBackupProgress");
        backupKeys.add("firstRestoreDone");
        backupKeys.add("restoreSequence");
        // misc. backup settings
        backupKeys.add("backup_only_plug");
        backupKeys.add("backup_on_wifi_only");
        backupKeys.add("backup_tablet_sms_call_log");
        backupKeys.add("lastBackupTimestamp");
        backupKeys.add("lastSuccessfulBackupTimestamp");
        backupKeys.add("lastBackupServerQueryTimestamp");
        backupKeys.add("backupInvitingUser");
        backupKeys.add("socialTokenSum");
        // subscription stuff
        backupKeys.add("subscription");
        backupKeys.add("subscriptionExpires");
        backupKeys.add("subscriptionStart");
        backupKeys.add("couponCode");
        backupKeys.add("backupReferredFriends");
    }

    public static String getUniqueId() {
        // Read from the backup file, not the default preferences, and null until setUniqueId
        // stores a value.
        return getBackupPrefs().getString("uniqueId", null);
    }

    public static void setUniqueId(String id) {
        // commit writes synchronously, so the caller blocks until the value is persisted.
        getBackupPrefs().edit().putString("uniqueId", id).commit();
    }

    public static String getBackupUserId() {
        return getBackupPrefs().getString("backupUserId", null);
    }

    public static String getBackupBaseUrl() {
        // An entry stored under "backupBaseUrl" in the backup file overrides the built-in default
        // address.
        return getBackupPrefs().getString("backupBaseUrl", "https://sync.backup.example/");
    }

    /**
     * Where RemoteClient sends usage logs and asks for the logging status.
     */
    public static String getLogBaseUrl() {
        return getBackupPrefs().getString("logBaseUrl", "https://log.service.example/");
    }

    public static void saveBackupResult(long timestamp, String size, String count) {
        // All three values share one editor and one commit, so they are written together. Size and
        // count are stored as strings under numbered keys.
        SharedPreferences.Editor editor = getBackupPrefs().edit();
        editor.putLong("lastBackupTimestamp", timestamp);
        editor.putString("lastBackupResult1", size);
        editor.putString("lastBackupResult2", count);
        editor.commit();
    }

    public static String getTheme() {
        String theme;
        try {
            theme = defaultPrefs.getString("theme", "light");
        } catch (ClassCastException cce) { // a stored value of another type resets the theme
            // Overwriting the bad value with a string lets later calls read it without the
            // exception.
            defaultPrefs.edit().putString("theme", "light").commit();
            theme = "light";
        }
        return theme;
    }

    /**
     * Returns the user's own number, as saved in the preferences, or null if none was saved.
     */
    public static String getSelfNumber() {
        return defaultPrefs.getString("selfNumber", null);
    }

    public static SharedPreferences getBackupPrefs() {
        return backupPrefs;
    }

    public static void setTimestampNow(String key) {
        // Stores wall-clock milliseconds under the caller's key; getTimestamp returns its default
        // for a key that was never set.
        timestampPrefs.edit().putLong(key, System.currentTimeMillis()).commit();
    }

    public static long getTimestamp(String key, long def) {
        return timestampPrefs.getLong(key, def);
    }

    // Dual SIM handling

    private static Boolean dualSimCache = null; // cached result of the dual SIM detection

    /**
     * Detects access to two SIMs.
     * @return true if at least 2 SIMs can be used
     */
    public static boolean isDualSim() {
        // Only the first call decides. Nothing in this class clears the cache, so later changes to
        // the dualSIMEnabled preference or to the SIM state don't change the answer.
        if (dualSimCache != null) {
            return dualSimCache;
        } else if (!isDualSimEnabled()) {
            // A disabled preference skips the telephony check entirely.
            dualSimCache = false;
            return dualSimCache;
        } else {
            dualSimCache = detectDualSim();
            return dualSimCache;
        }
    }

    public static boolean detectDualSim() {
        // This relies on ContactsPlusBaseApplication.getInstance(), so it needs the application's
        // onCreate to have run.
        TelephonyInfo info = TelephonyInfo.getInstance(ContactsPlusBaseApplication.getInstance());
        // All three must hold: with dual SIM hardware but only one SIM ready, the result is false.
        if (info.isDualSim() && info.isSim1Ready() && info.isSim2Ready()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the actual preference "dualSIMEnabled"
     */
    public static boolean isDualSimEnabled() {
        // Defaults to true, so detection runs unless the user has turned it off.
        return defaultPrefs.getBoolean("dualSIMEnabled", true);
    }

    public static boolean isAnalyticsDebugMode() {
        return defaultPrefs.getBoolean("AnalyticsDebugMode", false);
    }

}
