/*
 * Drives CallReminderActivity from the intent built by reminder. That intent carries a name, a
 * number, a contact id and a message id, and the message id is also the id of the notification
 * posted under tag com.alviza.android.reminder_tag. The tests cover the dialog found by tag
 * "CallReminderDialog", its call and snooze buttons, the perform_action path that dials with no
 * dialog, recreation keeping one dialog, and two reminders each keeping a working remind-later
 * action. setUp adds a contact with a 4-pixel photo so the dialog's picture can be checked by its
 * width.
 */
package com.alviza.android.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alviza.android.widget.ContactsFixture;
import com.alviza.android.widget.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Queue of activities started from the application; each getNextStartedActivity call takes one
     * entry off it.
     */
    private final ShadowApplication started = shadowOf(app);
    private long anna;

    @Before
    public void setUp() {
        // The fixture registers the contacts provider and clears the static caches before the
        // contact is added.
        ContactsFixture contacts = new ContactsFixture();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        anna = contacts.addContact("Anna", 1, "555-0101");
        contacts.addPhoto(anna, 4);
    }

    private Intent reminder(String number) {
        return new Intent(app, CallReminderActivity.class)
                .putExtra("com.alviza.android.contact_name", "Anna")
                .putExtra("com.alviza.android.phone_number", number)
                .putExtra("com.alviza.android.contact_id", anna)
                .putExtra("com.alviza.android.msg_id", 42);
    }

    private static DialogFragment dialog(Activity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("CallReminderDialog");
    }

    @Test
    public void reminderShowsTheContactPostsTheNotificationAndCallDials() {
        // setup runs create, start and resume, which shows the dialog fragment.
        Activity activity = Robolectric.buildActivity(CallReminderActivity.class, reminder("555-0101")).setup().get();

        DialogFragment reminder = dialog(activity);
        assertEquals("Anna", ((TextView) reminder.getDialog().findViewById(R.id.name)).getText().toString());
        assertEquals("555-0101", ((TextView) reminder.getDialog().findViewById(R.id.number)).getText().toString());
        ImageView pic = (ImageView) reminder.getDialog().findViewById(R.id.pic);
        // A width of 4 shows the picture came from the contact's photo row.
        assertEquals(4, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("com.alviza.android.reminder_tag", 42);
        // The notification id 42 comes from the msg_id extra; its first action is the remind-later
        // one.
        assertEquals(app.getString(R.string.remind_later), notification.actions[0].title.toString());

        // The call button dials the number, finishes the activity and removes notification 42.
        reminder.getDialog().findViewById(R.id.positiveButton).performClick();
        Intent call = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0101", call.getDataString());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("com.alviza.android.reminder_tag", 42));
    }

    @Test
    public void performActionDialsWithoutTheDialogAndAnEmptyNumberDoesNothing() {
        Activity activity = Robolectric.buildActivity(CallReminderActivity.class,
                reminder("555-0101").putExtra("perform_action", true)).setup().get();
        assertNull(dialog(activity));
        assertEquals("tel:555-0101", started.getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // An empty number gives neither a dialog nor a call. The earlier start was already taken
        // off the queue, so null here means nothing new was started.
        Activity empty = Robolectric.buildActivity(CallReminderActivity.class,
                reminder("").putExtra("perform_action", true)).setup().get();
        assertNull(dialog(empty));
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void snoozeSchedulesTheReminderAgainAfterTheChosenDelayAndCloses() {
        Activity activity = Robolectric.buildActivity(CallReminderActivity.class, reminder("555-0101")).setup().get();
        dialog(activity).getDialog().findViewById(R.id.snoozeButton).performClick();
        // The snooze choices are shown only after the main looper runs what the click posted.
        ShadowLooper.idleMainLooper();
        AlertDialog snooze = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.snooze_1_hour), snooze.getListView().getAdapter().getItem(1));

        // Taken before the click, so the trigger time minus this value should be about 60 × 60 ×
        // 1000 = 3,600,000 ms, within 5 s.
        long before = System.currentTimeMillis();
        shadowOf(snooze).clickOnItem(1);
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60 * 60 * 1000L) < 5000);
        // The alarm re-opens the same activity with the same number and contact id, so the
        // reminder shows again at the trigger time.
        Intent again = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CallReminderActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("555-0101", again.getStringExtra("com.alviza.android.phone_number"));
        assertEquals(anna, again.getLongExtra("com.alviza.android.contact_id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotatingTheReminderKeepsOneDialog() {
        ActivityController<CallReminderActivity> controller =
                Robolectric.buildActivity(CallReminderActivity.class, reminder("555-0101")).setup();

        // recreate tears down and rebuilds the activity as a rotation would; exactly one reminder
        // dialog afterwards means the restored fragment is not joined by a second one.
        controller.recreate();

        int dialogs = 0;
        for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
            dialogs += fragment instanceof AbstractReminderDialog ? 1 : 0;
        }
        assertEquals(1, dialogs);
        assertEquals("Anna", ((TextView) dialog(controller.get()).getDialog().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aSecondReminderLeavesTheFirstRemindLaterActionWorking() {
        // Two reminders aimed at the same activity with different numbers and message ids 42 and
        // 43.
        Robolectric.buildActivity(CallReminderActivity.class, reminder("555-0101")).setup();
        Robolectric.buildActivity(CallReminderActivity.class,
                reminder("555-0202").putExtra("com.alviza.android.msg_id", 43)).setup();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent first = shadowOf(notifications).getNotification("com.alviza.android.reminder_tag", 42).actions[0].actionIntent;
        PendingIntent second = shadowOf(notifications).getNotification("com.alviza.android.reminder_tag", 43).actions[0].actionIntent;
        // The first remind-later PendingIntent is neither cancelled nor overwritten by the second:
        // it still carries its own number.
        assertFalse(shadowOf(first).isCanceled());
        assertEquals("555-0101", shadowOf(first).getSavedIntent().getStringExtra("com.alviza.android.phone_number"));
        assertEquals("555-0202", shadowOf(second).getSavedIntent().getStringExtra("com.alviza.android.phone_number"));
    }
}
