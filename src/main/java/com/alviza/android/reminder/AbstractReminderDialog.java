/*
 * Base dialog fragment for a contact reminder shown inside a wrapper activity.
 * setArgumentsFromBundle must set the arguments (theme, name, number, contact id, notification id)
 * before onCreate, which applies the theme and posts a notification with a snooze action. The
 * positive button cancels the notifications, runs the subclass action and finishes the host
 * activity. Snooze opens a SnoozerDialog, and the chosen delay schedules an alarm that relaunches
 * the same activity with the contact extras. Subclasses supply the title, button text, intents and
 * the action itself.
 */
package com.alviza.android.reminder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alviza.android.board.GridContact;
import com.alviza.android.widget.R;
import com.alviza.android.utils.Analytics;
import com.alviza.android.utils.BaseThemeUtils;
import com.alviza.android.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractReminderDialog extends DialogFragment implements View.OnClickListener
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// to set the theme BEFORE creating the view
		setStyle(STYLE_NORMAL, getArguments().getInt("theme"));

		// Posted under a fixed tag plus the nId argument, so posting again with the same nId
		// replaces the earlier notification rather than adding another.
		showNotification(); // notification is removed when a button is clicked
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		LayoutInflater themedInflater = LayoutInflater.from(new ContextThemeWrapper(getActivity(), getArguments().getInt("theme")));
		View view = themedInflater.inflate(R.layout.reminder_dialog, container, false);

		String name = getArguments().getString("name");
		String number = getArguments().getString("number");
		TextView nameView = (TextView)view.findViewById(R.id.name);
		// With an empty name, the number is shown in the name view instead. When the name equals
		// the number, the number view is left unfilled so the value does not appear twice.
		if(!TextUtils.isEmpty(name))
		{
			nameView.setText(name);
			if(!name.equals(number))
			{
				((TextView)view.findViewById(R.id.number)).setText(number);
			}
		}
		else
		{
			nameView.setText(number);
		}

		long id = getArguments().getLong("id");
		// A missing contact id reads as 0, so no photo lookup is made.
		if (id > 0)
		{
			ImageView pic = (ImageView)view.findViewById(R.id.pic);
			Bitmap b = loadContactPhoto(getActivity().getContentResolver(),id);
			if(b != null) pic.setImageBitmap(b);
		}

		Button okBtn = (Button)view.findViewById(R.id.positiveButton);
		okBtn.setText(getButtonResId());
		Button snoozeBtn = (Button)view.findViewById(R.id.snoozeButton);

		okBtn.setOnClickListener(this);
		snoozeBtn.setOnClickListener(this);

		return view;
	}

	@Override
	@SuppressLint("NewApi")
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getTitleResId());
		dialog.setCanceledOnTouchOutside(false);
		// Requests the left title icon here; HeaderIconShowListener fills it in once the dialog is
		// shown.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setOnShowListener(new HeaderIconShowListener(this));

		return dialog;
	}

	@Override
	public void onClick(final View v)
	{
		int id = v.getId();
		// Both buttons clear the notifications first.
		cancelNotifications();
		if(id == R.id.positiveButton)
		{
			String number = getArguments().getString("number");
			performAction(getActivity(), number, false);
			dismiss();
			// The activity may already be gone after dismiss, so it is checked before finish is
			// called.
			if (getActivity() != null)
				getActivity().finish();
		}
		else if(id == R.id.snoozeButton)
		{
			LogUtils.debugMarked("Call-reminder dialog - Snooze button pressed");
			showSnoozeDialog();
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		// Finishes the host activity whenever this dialog goes away, so the wrapper never remains
		// on screen without its dialog.
		if (getActivity() != null) 
			getActivity().finish();

		super.onDismiss(dialog);
	}

	protected void scheduleReminder(final Intent intent, final long time)
	{
		LogUtils.debugMarked("scheduling call-reminder " + intent + " in " + time);
		// The current time, cast to int, serves as the request code, so each scheduled reminder
		// gets its own PendingIntent rather than replacing an earlier one.
		PendingIntent pi = PendingIntent.getActivity(getActivity(), (int)System.currentTimeMillis(), intent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		// time is a delay relative to now, so 600000 fires ten minutes later. RTC_WAKEUP wakes the
		// device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi); 
	}

	protected void setArgumentsFromBundle(Bundle intent)
	{
		// Maps the external extra keys to the short argument keys used across this class. A
		// missing contact id or message id becomes 0.
		Bundle b = new Bundle();
		b.putInt("theme", BaseThemeUtils.resolveThemeOrDefault(R.style.Theme_Alviza_DialogBase));
		b.putString("name", intent.getString("com.alviza.android.contact_name"));
		b.putString("number", intent.getString("com.alviza.android.phone_number"));
		b.putLong("id", intent.getLong("com.alviza.android.contact_id"));
		b.putInt("nId", intent.getInt("com.alviza.android.msg_id"));
		setArguments(b);
	}

	protected void showSnoozeDialog()
	{
		// Relaunches the same activity class without perform_action, so the wrapper shows the
		// dialog again. The message id is not carried over, so the relaunched dialog uses
		// notification id 0.
		final Intent intent = new Intent(getActivity(),getActivity().getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("com.alviza.android.contact_name",getArguments().getString("name"));
		intent.putExtra("com.alviza.android.phone_number",getArguments().getString("number"));
		intent.putExtra("com.alviza.android.contact_id",getArguments().getLong("id"));
		FragmentManager fm = getActivity().getFragmentManager();
		SnoozerDialog snoozerDialog = SnoozerDialog.newInstance();
		snoozerDialog.setDelaySelectedListener(new SnoozeDelayListener(this, intent));
		snoozerDialog.setDismissListener(new SnoozeDismissListener(this));
		snoozerDialog.show(fm, "snooze-dialog");
        Analytics.trackEvent("Usability", "Snooze & Reminder", String.format("%s reminder - snooze clicks (pop up)", getAnalyticsLabel()));
	}
	
	public static Bitmap loadContactPhoto(ContentResolver cr, long id)
	{
		// A null stream means the contact has no photo.
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
		if (input == null)
		{
			return null;
		}
		try
		{
			return BitmapFactory.decodeStream(input);
		}
		finally
		{
			// Errors while closing the stream are ignored, and the decoded bitmap is still
			// returned.
			try
			{
				input.close();
			}
			catch (IOException e)
			{
			}
		}
	}

    private void showNotification()
    {
		int id = (int)getArguments().getLong("id");
		final String name = getArguments().getString("name");
		String number = getArguments().getString("number");
		String title = getString(getTitleResId());
		String description = TextUtils.isEmpty(name) ? number : name;
	    final int notificationId = getArguments().getInt("nId");

	    // build the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity())
						.setOngoing(false)
						.setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);

        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
				.setContentText(description)
				.setTicker(title);
	    // Tapping the notification body fires the subclass intent from createPendingIntent.
	    builder.setContentIntent(createPendingIntent(name, number));

		if(id > 0)
		{
			Bitmap pic = loadContactPhoto(getActivity().getContentResolver(), id);
			if(pic != null)
			{
				builder.setLargeIcon(pic);
			}
		}

		PendingIntent snoozeIntent = createNotificationIntent(name, number, new GridContact(id, name), notificationId);
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_snooze, getString(R.string.remind_later), snoozeIntent));

	    // wearable extender
	    NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
	    NotificationCompat.Action action = createNotificationAction(getActivity(), snoozeIntent);
	    // A subclass can return null to add no wearable action.
	    if (action != null)
	    {
		    extender.addAction(action);
	    }

	    // get the notification from the builder
		Notification notification = builder.extend(extender).build();

		// show the notification
		NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getActivity());
		mNotificationManager.notify("com.alviza.android.reminder_tag", notificationId, notification);
	}

	private void cancelNotifications()
	{
		int id = (int)getArguments().getLong("id");
		int notificationId = getArguments().getInt("nId");
		NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getActivity());
		// Also cancels an untagged notification keyed by the contact id, alongside the tagged
		// reminder notification.
		mNotificationManager.cancel(id);
		mNotificationManager.cancel("com.alviza.android.reminder_tag",notificationId);
	}

    protected abstract PendingIntent createPendingIntent(String name, String s);

    public abstract PendingIntent createNotificationIntent(String name, String number, GridContact contact, int notificationId);

	protected abstract NotificationCompat.Action createNotificationAction(Context context, PendingIntent pendingIntent);

	protected abstract void performAction(Context context, String number, boolean fromNotification);

	protected abstract int getTitleResId();

	protected abstract int getButtonResId();

	protected abstract String getAnalyticsLabel();

	/**
	 * Sets the title-bar icon from the theme's android:icon, falling back to alviza_icon_actionbar.
	 * It depends on FEATURE_LEFT_ICON having been requested in onCreateDialog.
	 */
	private static class HeaderIconShowListener implements DialogInterface.OnShowListener {
		final AbstractReminderDialog dialog;

		HeaderIconShowListener(AbstractReminderDialog reminderDialog) {
			dialog = reminderDialog;
		}

		@Override
		public void onShow(DialogInterface dialog)
		{
			// fill title bar with header image
			Dialog alertDialog = this.dialog.getDialog();
			if (alertDialog != null)
			{
				// Uses the theme's icon attribute, or alviza_icon_actionbar when the theme defines
				// none.
				int fillHeaderWithThisImage = BaseThemeUtils.getThemeAttribute(this.dialog.getActivity(), android.R.attr.icon, R.drawable.alviza_icon_actionbar);
				// Set the image on the dialog's left title bar
				alertDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, fillHeaderWithThisImage);
			}
		}
	}

	private static class SnoozeDelayListener implements SnoozerDialog.OnDelaySelectedListener {
		private final Intent intent;
		final AbstractReminderDialog dialog;

		SnoozeDelayListener(AbstractReminderDialog reminderDialog, Intent intent) {
			dialog = reminderDialog;
			this.intent = intent;
		}

		@Override
		public void onDelaySelected(long delay, String delayName) {
			// delay is passed on unchanged as the offset, in milliseconds, for the alarm.
			dialog.scheduleReminder(intent, delay);
			Analytics.trackEvent("Usability", "Snooze & Reminder", String.format("%s snooze selected (%s)", dialog.getAnalyticsLabel(), delayName));
		}
	}

	private static class SnoozeDismissListener implements DialogInterface.OnDismissListener {
		final AbstractReminderDialog dialog;

		SnoozeDismissListener(AbstractReminderDialog reminderDialog) {
			dialog = reminderDialog;
		}

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			// close the parent activity as well
			if (dialog.getActivity() != null)
				dialog.getActivity().finish();
			// Runs whenever the snooze dialog closes, whether or not a delay was picked, so the
			// reminder dialog closes too.
			dialog.dismiss();
		}
	}
}
