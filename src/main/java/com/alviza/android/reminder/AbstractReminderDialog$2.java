package com.alviza.android.reminder;

import android.content.Intent;

import com.alviza.android.utils.Analytics;

class AbstractReminderDialog$2 implements SnoozerDialog$OnDelaySelectedListener {
    private final Intent intent;
    final AbstractReminderDialog dialog;

    AbstractReminderDialog$2(AbstractReminderDialog reminderDialog, Intent intent) {
        dialog = reminderDialog;
        this.intent = intent;
    }

    @Override
    public void onDelaySelected(long delay, String delayName) {
        // delay is milliseconds from now and goes straight to scheduleReminder. delayName only
        // labels the event.
        dialog.scheduleReminder(intent, delay);
        Analytics.trackEvent("Usability", "Snooze & Reminder", String.format("%s snooze selected (%s)", dialog.getAnalyticsLabel(), delayName));
    }
}
