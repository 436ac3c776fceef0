/*
 * Call-specific reminder that supplies the call title and button text and places the call through
 * ContactsActionsUtils, labelled with whether it came from the popup or the notification. Its
 * intents reopen CallReminderActivity, either to place the call straight away or to show the
 * reminder again. No wearable action is added.
 */
package com.alviza.android.reminder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.alviza.android.board.GridContact;
import com.alviza.android.widget.R;
import com.alviza.android.utils.ContactsActionsUtils;
import com.alviza.android.utils.LogUtils;

public class CallReminderDialog extends AbstractReminderDialog {

    public static CallReminderDialog newInstance(Bundle b)
    {
        CallReminderDialog dialog = new CallReminderDialog();
        dialog.setArgumentsFromBundle(b);
        return dialog;
    }

    @Override
    protected int getTitleResId()
    {
        return R.string.call_reminder_title;
    }

    @Override
    protected int getButtonResId()
    {
        return R.string.call;
    }

    @Override
    protected String getAnalyticsLabel() {
        return "Call";
    }

    @Override
    protected void performAction(Context context, String number, boolean fromNotification)
    {
        LogUtils.debugMarked("Call-reminder dialog - Call button pressed - " + number);
        // The source label is "reminder (popup)" or "reminder (notification)".
        ContactsActionsUtils.callPhoneNumber(context, number, "reminder (" + (fromNotification ? "notification" : "popup") + ")");
    }

    @Override
    protected PendingIntent createPendingIntent(String name, String number) {
        Intent intent = new Intent(getActivity(), CallReminderActivity.class);
        // The request code is always 0, so this unique data URI keeps each intent distinct.
        // Without it, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier pending intent.
        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        intent.putExtra("com.alviza.android.phone_number", number);
        // Makes the wrapper activity place the call at once and finish without showing the dialog.
        intent.putExtra("perform_action", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent createNotificationIntent(String name, String number, GridContact contact, int notificationId)
    {
        Intent intent = new Intent(getActivity(), CallReminderActivity.class);
        intent.putExtra("com.alviza.android.contact_name", name);
        intent.putExtra("com.alviza.android.phone_number", number);
        // With no contact, the id extra is absent and reads as 0 on the receiving side, which
        // skips the photo.
        if (contact != null)
        {
            intent.putExtra("com.alviza.android.contact_id", contact.contactId);
        }
        intent.putExtra("com.alviza.android.msg_id", notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The notification id as request code keeps each reminder's action apart.
        return PendingIntent.getActivity(getActivity(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected NotificationCompat.Action createNotificationAction(Context context, PendingIntent pendingIntent) {
        // Returning null means no wearable action is added.
        return null;
    }
}
