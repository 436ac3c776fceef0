package com.alviza.android.reminder;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.alviza.android.widget.R;
import com.alviza.android.utils.Analytics;
import com.alviza.android.utils.BaseThemeUtils;

/**
 * Title-less host that either shows a reminder dialog or, for perform_action intents, runs the
 * action directly.
 */
public abstract class ReminderWrapperActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A recreated activity, after a rotation for example, gets its dialog back from the saved
        // state, so only the theme is applied again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            BaseThemeUtils.setActivityTheme(this, R.style.Theme_Alviza_DialogBase);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // An intent delivered to a running instance is handled the same way, so it shows another
        // dialog.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // when launching from notification action, perform right from intent
        Bundle extras = intent.getExtras();
        // If perform_action is set but the number is empty, nothing runs and the activity just
        // finishes.
        if (extras != null && extras.getBoolean("perform_action")) {
            String number = extras.getString("com.alviza.android.phone_number");
            if (!TextUtils.isEmpty(number)) {

                AbstractReminderDialog reminderDialog = createDialog(intent);
                reminderDialog.performAction(this, number, true);

            }
            finish();
        }
        else {
            // The theme is applied before the dialog fragment is shown.
            BaseThemeUtils.setActivityTheme(this, R.style.Theme_Alviza_DialogBase);
            FragmentManager fm = getFragmentManager();
            AbstractReminderDialog reminderDialog = createDialog(intent);
            reminderDialog.show(fm, reminderDialog.getClass().getSimpleName());
            Analytics.trackEvent("Usability", "Snooze & Reminder", String.format("%s reminder - views", reminderDialog.getAnalyticsLabel()));
        }
    }

    protected abstract AbstractReminderDialog createDialog(Intent intent);

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Leaving through Home finishes the activity, which ends the dialog with it.
        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Suppresses the exit animation.
        overridePendingTransition(0, 0);
    }
}
