/*
 * Handles a tap on a widget contact by reading the click action id from the launching intent. It
 * then either runs the action at once behind an invisible theme, or first shows a dialog offering
 * the companion app for download. A launch counter and a "dialog displayed" flag in the default
 * shared preferences decide which path is taken. From the dialog, onClick either opens the store
 * page or runs the same action as the invisible path. performWidgetAction dispatches call, text,
 * WHATSAPP or profile; when only a contact id is known, a callback stores the chosen number per
 * contact in the widget's own preferences and asks that widget's grid to reload.
 */
package com.alviza.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.Analytics;
import com.alviza.android.utils.ContactsActionsUtils;
import com.alviza.android.utils.ContextUtils;
import com.alviza.android.widget.ContactsAppWidgetUtils.ContactsWidgetClickAction;

public class ContactsWidgetActionActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the click action id read in onCreate and later used by performWidgetAction; a missing
	 * extra gives the PROFILE id.
	 */
	private int action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean shouldFinishAfterAction;
        action = getIntent().getIntExtra("com.alviza.android.contact_action", ContactsWidgetClickAction.PROFILE.getId());

		// Contacts+ is installed, or the download dialog was already shown (it is shown again when the count reaches 30):
		// perform the action without showing the dialog
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int count = prefs.getInt("com.alviza.android.widget_action.count", 0);
		if (ContextUtils.isContactsPlusInstalled(getPackageManager()) ||
            (prefs.getBoolean("com.alviza.android.widget_action_dialog_displayed", false) && count != 30)) {
            shouldFinishAfterAction = true;
        }
        else {
            shouldFinishAfterAction = false;
        }

        // increment action count
        if (count <= 30) {
            prefs.edit().putInt("com.alviza.android.widget_action.count", count + 1).commit();
        }

        if (shouldFinishAfterAction) {
            // The theme has to be set before super.onCreate so the activity draws nothing while
            // the action runs and finishes.
            setTheme(R.style.Contacts_Widget_Dialog_NoDisplay);
            super.onCreate(savedInstanceState);

            performWidgetAction();
        }

        else {
            super.onCreate(savedInstanceState);
            // The flag is set before the dialog is shown, so later launches skip the dialog until
            // the stored count reads 30.
            prefs.edit().putBoolean("com.alviza.android.widget_action_dialog_displayed", true).commit();

            setContentView(R.layout.download_contacts_plus_dialog);
            Analytics.trackEvent("Clicks", "Usability", "Download C+ screen - views");
        }
	}

    private void performWidgetAction() {
        final Intent intent = getIntent();

        // The phone and id extras may be absent; contactId and appWidgetId then default to -1.
        final String phoneNumber = intent.getStringExtra("com.alviza.android.contact_phone");
        final long contactId = intent.getLongExtra("com.alviza.android.contact_id", -1);
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // Used only when a number must be picked from the contact. A chosen number is saved under
        // a key ending in the contact id. A contact with no numbers is switched to PROFILE and
        // opened instead. Either way the widget's grid is told to reload its data.
        final ContactsActionsUtils.OnPhoneSelectedListener callback = new ContactsActionsUtils.OnPhoneSelectedListener() {
            @Override
            public void onPhoneSelected(String selectedPhoneNumber) {
                ContactsAppWidgetUtils.getWidgetPreferences(ContactsWidgetActionActivity.this, appWidgetId)
                        .edit().putString("com.alviza.android.contact_phone." + contactId, selectedPhoneNumber).commit();
                AppWidgetManager.getInstance(ContactsWidgetActionActivity.this).notifyAppWidgetViewDataChanged(appWidgetId, R.id.contacts_grid);
            }

            @Override
            public void onNoPhoneNumbers() {
                Toast.makeText(ContactsWidgetActionActivity.this, R.string.no_numbers_no_sms_tapp, Toast.LENGTH_LONG).show();
                ContactsAppWidgetUtils.getWidgetPreferences(ContactsWidgetActionActivity.this, appWidgetId)
                        .edit().putInt("com.alviza.android.contact_action." + contactId,
                        ContactsWidgetClickAction.PROFILE.getId()).commit();
                AppWidgetManager.getInstance(ContactsWidgetActionActivity.this).notifyAppWidgetViewDataChanged(appWidgetId, R.id.contacts_grid);
                openContactView(contactId);
                // The helper returned false and left the activity open, so the callback closes it
                // here.
                finish();
            }
        };

        ContactsWidgetClickAction clickAction = ContactsWidgetClickAction.fromId(action);
        Analytics.trackEvent("Clicks", "Actions", clickAction.name());
        switch (clickAction) {
            case CALL:
                // A number already in the intent is used directly; otherwise the helper looks up
                // the contact's numbers by id.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    ContactsActionsUtils.callPhoneNumber(this, phoneNumber, "ContactsPlusWidget");
                    finish();
                }
                else if (ContactsActionsUtils.callContactById(this, contactId, "ContactsPlusWidget", callback)){
                    // if it returned false, the callback will handle everything
                    finish();
                }
                break;
            case TEXT:
                if (!TextUtils.isEmpty(phoneNumber)) {
                    ContactsActionsUtils.sendMessage(this, phoneNumber, "ContactsPlusWidget");
                    finish();
                }
                else if (ContactsActionsUtils.smsContactById(this, contactId, "ContactsPlusWidget", callback)) {
                    // if it returned false, the callback will handle everything
                    finish();
                }
                break;
            case WHATSAPP:
                // Finds the contact's data row whose MIME type matches the profile type in the
                // args; the first row's _ID is appended to the data URI and opened with that type.
                String whatsappSelection = ContactsContract.Data.CONTACT_ID + " = ? AND "+ ContactsContract.Data.MIMETYPE +" =?";
                String[] whatsappSelectionArgs = new String[] {String.valueOf(contactId), "vnd.android.cursor.item/vnd.com.whatsapp.profile"};

                final Cursor whatsappCursor = ContactsPlusWidgetApplication.getInstance2().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[] { ContactsContract.Data._ID }, whatsappSelection, whatsappSelectionArgs, null);
                try {
                    if (whatsappCursor != null && whatsappCursor.moveToFirst()) {
                        Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
                        Uri whatsappUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendPath(String.valueOf(whatsappCursor.getLong(0))).build();
                        whatsAppIntent.setDataAndType(whatsappUri, "vnd.android.cursor.item/vnd.com.whatsapp.profile");
                        ContextUtils.startActivitySafely(this, whatsAppIntent);
                        finish();
                        // Breaking out inside try still runs the finally, so the cursor is closed.
                        // The toast below is reached only when the query returned null or matched
                        // no row.
                        break;
                    }
                }
                finally {
                    if (whatsappCursor != null) {
                        whatsappCursor.close();
                    }
                }

                Toast.makeText(this, R.string.unknown_intent, Toast.LENGTH_LONG).show();
                finish();
                break;
            case PROFILE:
            // PROFILE, and any action not matched above, opens the contact's view.
            default:
                openContactView(contactId);
                finish();
                break;
        }
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.download:
                @SuppressWarnings("deprecation")
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alviza.android"));
			    ContextUtils.startActivitySafely(this, intent);
                Analytics.trackEvent("Clicks", "Usability", "Download C+ screen - clicks");
                finish();
			    break;
		    case R.id.skip:
                performWidgetAction();
                break;
		}
	}

    final void openContactView(long contactId) {
        // Tablets get the board URI and phones the contact URI; both carry the contact id as an
        // extra.
        Uri contactUri = ContactsPlusBaseApplication.getInstance().isTablet() ? Uri.parse("alviza://board") : Uri.parse("alviza://contact");
        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        intent.putExtra("com.alviza.android.contact_id", contactId);

        Intent viewerIntent = ContextUtils.getLaunchableIntent(getPackageManager(), intent);
        // If no app handles the alviza URI or starting it fails, fall back to the platform
        // contacts viewer for the same id.
        if (viewerIntent == null || !ContextUtils.tryStartActivity(this, viewerIntent, false)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
            ContextUtils.startActivitySafely(this, intent);
        }
    }
}
