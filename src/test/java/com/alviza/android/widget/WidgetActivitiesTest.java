/*
 * Robolectric tests that drive the widget's activities through the intents a widget tap would
 * carry: a contact id, widget id 5 and an action id. ContactsWidgetActionActivity either shows a
 * download dialog or runs the action straight away, depending on a flag and a counter in the
 * default preferences. ActionSelectorDialogActivity writes the chosen action and number into the
 * per-widget preferences. ContactsBoardProxyActivity opens the board if one can be resolved, else
 * the phone contacts. Every launched intent is recorded by the application shadow and read back in
 * launch order.
 */
package com.alviza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alviza.android.widget.ContactsAppWidgetUtils.ContactsWidgetClickAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetActivitiesTest {
    /**
     * One id is used both in the launch extras and for the per-widget preferences, so the keys the
     * activities write are the ones the assertions read.
     */
    private static final int WIDGET = 5;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getNextStartedActivity hands back recorded starts oldest first, so each test reads intents
     * in the order its taps caused them.
     */
    private final ShadowApplication started = shadowOf(app);
    private ContactsFixture contacts;
    private SharedPreferences defaults;
    private SharedPreferences widgetPrefs;

    @Before
    public void setUp() {
        contacts = new ContactsFixture();
        // Telephony is reported present because these tests expect the call and text actions to
        // produce tel: and sms: intents.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        defaults = PreferenceManager.getDefaultSharedPreferences(app);
        widgetPrefs = ContactsAppWidgetUtils.getWidgetPreferences(app, WIDGET);
    }

    /**
     * setup() runs the activity through create, start and resume, so by return it has either shown
     * its dialog layout or already started an intent and begun finishing.
     */
    private Activity tap(long contactId, ContactsWidgetClickAction action) {
        Intent intent = new Intent(app, ContactsWidgetActionActivity.class)
                .putExtra("com.alviza.android.contact_id", contactId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)
                .putExtra("com.alviza.android.contact_action", action.getId());
        return Robolectric.buildActivity(ContactsWidgetActionActivity.class, intent).setup().get();
    }

    /**
     * With the seen flag set and the counter at 1, a tap skips the dialog, as the next test shows
     * before it raises the counter.
     */
    private void downloadDialogSeen() {
        defaults.edit().putBoolean("com.alviza.android.widget_action_dialog_displayed", true)
                .putInt("com.alviza.android.widget_action.count", 1).commit();
    }

    @Test
    public void firstTapShowsTheDownloadDialogWhoseButtonsWork() {
        long anna = contacts.addContact("Anna", 1, "555-0101");

        Activity activity = tap(anna, ContactsWidgetClickAction.CALL);
        // Skip on the dialog still carries out the tapped action, here a call to Anna's only
        // number.
        activity.findViewById(R.id.skip).performClick();
        Intent call = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0101", call.getDataString());
        assertTrue(activity.isFinishing());

        // Clearing the defaults drops the seen flag, so the next tap shows the dialog again and
        // its other button can be checked.
        defaults.edit().clear().commit();
        tap(anna, ContactsWidgetClickAction.CALL).findViewById(R.id.download).performClick();
        assertTrue(started.getNextStartedActivity().getDataString().endsWith("id=com.alviza.android"));
    }

    @Test
    public void downloadDialogReturnsWhenTheStoredCountReads30() {
        long anna = contacts.addContact("Anna", 1, "555-0101");
        downloadDialogSeen();
        // No dialog was inflated, so the download view lookup returns null.
        assertNull(tap(anna, ContactsWidgetClickAction.CALL).findViewById(R.id.download));
        // Worked case: the stored count reads 30, the tap shows the dialog again, and the counter
        // is then stored as 31.
        defaults.edit().putInt("com.alviza.android.widget_action.count", 30).commit();
        assertNotNull(tap(anna, ContactsWidgetClickAction.CALL).findViewById(R.id.download));
        assertEquals(31, defaults.getInt("com.alviza.android.widget_action.count", 0));
    }

    @Test
    public void laterTapsTextWhatsAppOrOpenTheContact() {
        long anna = contacts.addContact("Anna", 1, "555-0101");
        // The returned id is the Data row id; the WhatsApp intent is expected to point at that row
        // and carry its mimetype.
        long whatsappRow = contacts.addData(anna, "vnd.android.cursor.item/vnd.com.whatsapp.profile", "555-0101", false);
        downloadDialogSeen();

        assertTrue(tap(anna, ContactsWidgetClickAction.TEXT).isFinishing());
        assertEquals("sms:555-0101", started.getNextStartedActivity().getDataString());
        tap(anna, ContactsWidgetClickAction.WHATSAPP);
        Intent whatsapp = started.getNextStartedActivity();
        assertEquals(ContactsContract.Data.CONTENT_URI + "/" + whatsappRow, whatsapp.getDataString());
        assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.profile", whatsapp.getType());
        tap(anna, ContactsWidgetClickAction.PROFILE);
        // The profile action opens the contact's own URI, built from the Contacts content URI plus
        // the contact id.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(anna)),
                started.getNextStartedActivity().getData());
    }

    @Test
    public void tapOnAContactWithoutNumbersGivesTheToastAndFallsBackToTheProfile() {
        // Bob has no phone numbers, so neither calling nor texting is possible.
        long bob = contacts.addContact("Bob", 1);
        downloadDialogSeen();

        assertTrue(tap(bob, ContactsWidgetClickAction.CALL).isFinishing());

        assertEquals(app.getString(R.string.no_numbers_no_sms_tapp), ShadowToast.getTextOfLatestToast());
        // The stored action for this contact, keyed by its id, is replaced with PROFILE as well as
        // the profile being opened.
        assertEquals(ContactsWidgetClickAction.PROFILE.getId(), widgetPrefs.getInt("com.alviza.android.contact_action." + bob, -1));
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(bob)),
                started.getNextStartedActivity().getData());
    }

    /**
     * Unlike tap, there is no action extra here; the selector is what picks one.
     */
    private Activity selector(long contactId) {
        Intent intent = new Intent(app, ActionSelectorDialogActivity.class)
                .putExtra("com.alviza.android.contact_id", contactId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        return Robolectric.buildActivity(ActionSelectorDialogActivity.class, intent).setup().get();
    }

    /**
     * Rows are matched by identity against their tag, which holds the action enum constant;
     * returns null when that action is not offered.
     */
    private static TextView line(Activity activity, ContactsWidgetClickAction action) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() == action) {
                return (TextView) list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void actionSelectorStoresTheChosenActionAndNumber() {
        long anna = contacts.addContact("Anna", 1, "555-0101", "555-0202");

        Activity activity = selector(anna);
        assertNull(line(activity, ContactsWidgetClickAction.WHATSAPP));
        // With no WhatsApp data there is no WhatsApp row and four rows remain.
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.list)).getChildCount());
        line(activity, ContactsWidgetClickAction.TEXT).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Anna has two numbers, so TEXT asks which one; item 1 is the second, 555-0202.
        shadowOf(choice).clickOnItem(1);
        // Work posted to the main looper by the click has to run before the stored values are
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals("555-0202", widgetPrefs.getString("com.alviza.android.contact_phone." + anna, null));
        assertEquals(ContactsWidgetClickAction.TEXT.getId(), widgetPrefs.getInt("com.alviza.android.contact_action." + anna, -1));
        assertTrue(activity.isFinishing());

        // Once WhatsApp data exists for Anna, a fresh selector offers the WhatsApp row.
        contacts.addData(anna, "vnd.android.cursor.item/vnd.com.whatsapp.profile", "555-0101", false);
        Activity second = selector(anna);
        line(second, ContactsWidgetClickAction.WHATSAPP).performClick();
        assertEquals(ContactsWidgetClickAction.WHATSAPP.getId(), widgetPrefs.getInt("com.alviza.android.contact_action." + anna, -1));
        Activity third = selector(anna);
        // The close button finishes the selector.
        third.findViewById(android.R.id.closeButton).performClick();
        assertTrue(third.isFinishing());
    }

    @Test
    public void actionSelectorWithoutNumbersGivesTheToastAndStoresTheProfile() {
        long bob = contacts.addContact("Bob", 1);

        Activity activity = selector(bob);
        line(activity, ContactsWidgetClickAction.CALL).performClick();

        assertEquals(app.getString(R.string.no_numbers_no_sms_tapp), ShadowToast.getTextOfLatestToast());
        assertEquals(ContactsWidgetClickAction.PROFILE.getId(), widgetPrefs.getInt("com.alviza.android.contact_action." + bob, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetIconOpensTheBoardElseThePhoneContacts() {
        // With nothing registered to handle the board URI, the proxy falls back to the Contacts
        // content URI.
        Robolectric.buildActivity(ContactsBoardProxyActivity.class).setup();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, started.getNextStartedActivity().getData());

        ComponentName board = new ComponentName("com.example.board", "com.example.board.Board");
        // Registering an activity whose filter takes VIEW, DEFAULT and the alviza scheme makes the
        // board URI resolvable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(board);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alviza");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(board, filter);
        assertTrue(Robolectric.buildActivity(ContactsBoardProxyActivity.class).setup().get().isFinishing());
        Intent opened = started.getNextStartedActivity();
        assertEquals("alviza://board", opened.getDataString());
        // The started intent is explicit, aimed at the component that resolved.
        assertEquals(board, opened.getComponent());
    }
}
