/*
 * Shows the click actions a widget contact has data for and stores the one the user picks in that
 * widget's preferences, keyed by contact id. onCreate reads the contact and widget ids from the
 * launching intent and adds one row per available action, tagged with that action. It routes row
 * clicks and the close button to onClick. Call and text go through
 * showPhonesDisambigDialogIfNeeded, which settles on a phone number before storing anything; other
 * actions store their id at once. Each store is followed by notifyAppWidgetViewDataChanged on the
 * contacts grid so the widget reloads.
 */
package com.alviza.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alviza.android.utils.Analytics;
import com.alviza.android.utils.ContactsActionsUtils;
import com.alviza.android.utils.ContactsActionsUtils.OnPhoneSelectedListener;
import com.alviza.android.utils.InfoEntry;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.widget.ContactsAppWidgetUtils.ContactsWidgetClickAction;

import java.util.LinkedList;
import java.util.List;

/**
 * Lets the user pick the click action stored for a contact shown in a widget.
 */
public class ActionSelectorDialogActivity extends Activity implements View.OnClickListener {
	long contactId;
	int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.trackEvent("Clicks", "Usability", "Select action screen - views");

		Intent i = getIntent();
		// Both ids default to -1 when the extra is absent; contactId is used both to filter the
		// actions and as the suffix of the preference keys.
		contactId = i.getLongExtra("com.alviza.android.contact_id", -1);
		widgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		setContentView(R.layout.widget_action_select_dialog);

		List<ContactsWidgetClickAction> contactsWidgetActions = new LinkedList<ContactsWidgetClickAction>();
		// Rows follow the enum's declaration order, and an action gets a row only when
		// hasContactData is true for this contact.
		for (ContactsWidgetClickAction action : ContactsWidgetClickAction.values()) {
			if (action.hasContactData(contactId))
				contactsWidgetActions.add(action);
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout list = (LinearLayout) findViewById(R.id.list);
		for (ContactsWidgetClickAction action : contactsWidgetActions) {
			View v = inflater.inflate(R.layout.widget_action_line, list, false);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setText(action.toString());
			// The tag is how onClick learns which action was tapped.
			v.setTag(action);
			v.setOnClickListener(this);
			list.addView(v);
		}

		list.addView(inflater.inflate(R.layout.widget_action_button, list, false));
		findViewById(android.R.id.closeButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The close button has no action tag, so it must be handled before the tag is cast below.
		if (v.getId() == android.R.id.closeButton) {
			finish();
			return;
		}

		final SharedPreferences prefs = ContactsAppWidgetUtils.getWidgetPreferences(this, widgetId);
		final ContactsWidgetClickAction action = (ContactsWidgetClickAction) v.getTag();
		Analytics.trackEvent("Clicks", "Usability", "Select action screen - clicks " + action.name());
		switch (action) {
		case CALL:
		case TEXT:
			showPhonesDisambigDialogIfNeeded(this, -1, contactId,
					new ContactsActionsUtils.OnPhoneSelectedListener() {
						@Override
						public void onPhoneSelected(String phone) {
							// The phone is committed before the action id, each in its own commit.
							prefs.edit()
									.putString("com.alviza.android.contact_phone." + contactId, phone)
									.commit();
							prefs.edit().putInt("com.alviza.android.contact_action." + contactId,
									action.getId()).commit();
							final AppWidgetManager appWidgetManager = AppWidgetManager
									.getInstance(ActionSelectorDialogActivity.this);
							appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.contacts_grid);
						}

						@Override
						public void onNoPhoneNumbers() {
							// With no numbers the contact falls back to opening its profile.
							prefs.edit().putInt("com.alviza.android.contact_action." + contactId,
									ContactsWidgetClickAction.PROFILE.getId()).commit();
							final AppWidgetManager appWidgetManager = AppWidgetManager
									.getInstance(ActionSelectorDialogActivity.this);
							appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.contacts_grid);
						}
					});
			break;

		default:
			prefs.edit().putInt("com.alviza.android.contact_action." + contactId,
					action.getId()).commit();
			final AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(ActionSelectorDialogActivity.this);
			appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.contacts_grid);
			finish();
		}

	}
	/**
	 * Returns true only when exactly one number exists: it is passed straight to the listener and
	 * the activity finishes. With no numbers the listener's fallback runs, the activity finishes
	 * and false is returned. With several numbers, for example three, the disambiguation dialog is
	 * shown and false is returned from the last line. The activity stays open, and the listener
	 * runs later if a number is picked.
	 */
	public static boolean showPhonesDisambigDialogIfNeeded(Activity activity, final int requestCode, long contactId,
			final OnPhoneSelectedListener listener) {
		List<InfoEntry> phones = ContactsActionsUtils.loadPhoneEntries(contactId, activity.getContentResolver(),
				activity.getResources(), true);
		if (phones == null || phones.isEmpty()) {
			LogUtils.logLevel(0, "No phones for contact ins showPhonesDisambigDialogIfNeeded");
			Toast.makeText(activity, R.string.no_numbers_no_sms_tapp, Toast.LENGTH_LONG).show();
			listener.onNoPhoneNumbers();
			// Finishing here also closes the action selector, since it is the activity passed in.
			activity.finish();
			return false;
		} else if (phones.size() > 1) {
			ContactsActionsUtils.showPhoneDisambig(activity, phones, requestCode,
					"ContactsPlusWidget", listener);
		} else {
			listener.onPhoneSelected(phones.get(0).getValue());
			activity.finish();
			return true;
		}

		return false;
	}
}
