package com.alviza.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.alviza.android.board.filters.GlobalFilter;
import com.alviza.android.data.DataLogger;
import com.alviza.android.widget.R;
import com.alviza.android.utils.Analytics;
import com.alviza.android.utils.BaseThemeUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.timelytask.OnAlarmReceiverBase;

import java.util.HashSet;

public abstract class ContactsPlusBaseApplication extends Application {

    private static ContactsPlusBaseApplication instance = null;
    private static boolean releaseMode = true;

    /**
     * Returns an instance of the {@link ContactsPlusBaseApplication}
     * which is a singleton (effectively - main application object)
     *
     * @return ContactsPlusBaseApplication an application object
     */
    public static ContactsPlusBaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set up the application reference
        instance = this;

        // Touch AsyncTask so that its class gets loaded here
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            };
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        super.onCreate();
        
        ContactsPlusBaseSettings.init(this);
        Analytics.initTracker(this);
        BaseThemeUtils.init(this);

        releaseMode = detectReleaseMode(this);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DataLogger.checkLoggingStatus();
                return null;
            }
        }.execute();
    }

    /**
     * Is the device has the telephony feature
     * @return true if device has telephony
     */
    public boolean hasTelephony() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Is this tablet? Checks if android resource bool is_tablet is true, if not
     * checks whether the device lacks telephony.
     * @return true is tablet. False otherwise
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet) || !hasTelephony();
    }

    /**
     * Basic Contacts Plus application has no need for special global filters. Use a subclass
     * to fill in your own global filters
     * @return {@link GlobalFilter} an array with global filters, empty for none
     */
    public GlobalFilter[] getGlobalFilters() {
        return new GlobalFilter[0];
    }

    public int getThemeResourcesId() {
        return R.array.baseThemeResources;
    }

    public static boolean isReleaseMode() {
        return releaseMode;
    }

    /**
     * Determines if the current app is in release mode or debug mode
     * @param mContext application context
     * @return true if in release, false. if in debug mode
     */
    private static boolean detectReleaseMode(Context mContext) {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            int appFlags = packageInfo.applicationInfo.flags;
            boolean isRelease = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
            LogUtils.debugMarked("is in release mode " + isRelease);
            return isRelease;
        } catch (Exception e) {
            Log.w("Exception thrown when detecting if app is signed by a release keystore." , e);
            return true;
        }
    }

    /**
     * The base implementation returns an empty set
     * @return HashSet<String>
     */
    public HashSet getPreservedKeys() {
        return new HashSet<String>();
    }

    /**
     * Returns the alarm receiver class, {@link OnAlarmReceiverBase} in the base implementation
     */
    public Class getAlarmReceiverClass() {
        return OnAlarmReceiverBase.class;
    }
}
