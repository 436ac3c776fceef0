/*
 * Hosts a call reminder, building its dialog from the launching intent's extras.
 */
package com.alviza.android.reminder;

import android.content.Intent;

public class CallReminderActivity extends ReminderWrapperActivity {

    @Override
    protected AbstractReminderDialog createDialog(Intent intent) {
        return CallReminderDialog.newInstance(intent.getExtras());
    }
}
