/*
 * Tests for the widget configuration activity: the contact fixture and one Google account supply
 * the filter choices, and a widget is created through the shadow AppWidgetManager so the activity
 * has a real id to configure. configure() launches the activity with that id. filterNames reads
 * back the spinner's entries as their encoded strings. Saving writes filter, theme and action into
 * that widget's preferences, returns RESULT_OK with the id, and redraws the widget, whose title is
 * then read from the shadow.
 */
package com.alviza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContactsFixture contacts;
    private int widgetId;

    @Before
    public void setUp() {
        contacts = new ContactsFixture();
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        // createWidget returns the new id and keeps the drawn view, so getViewFor can read the
        // title after saving.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ContactsAppWidgetProvider.class,
                R.layout.desktop_widget_grid);
    }

    private ActivityController<ContactsAppWidgetConfigure> configure() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ContactsAppWidgetConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(ContactsAppWidgetConfigure.class, intent).setup();
    }

    /**
     * Filters are compared by their toString form, for example "3::<group id>::Family::1" for the
     * Family group.
     */
    private static List<String> filterNames(Activity activity) {
        SpinnerAdapter adapter = ((Spinner) activity.findViewById(R.id.spinner)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    @Test
    public void saveStoresTheChosenFilterThemeAndActionAndRedrawsTheWidget() {
        long family = contacts.addGroup("Family", "com.google", "me@example.com");
        long anna = contacts.addContact("Anna", 3, "555-0101");
        contacts.addData(anna, "vnd.android.cursor.item/group_membership", String.valueOf(family), false);
        ActivityController<ContactsAppWidgetConfigure> controller = configure();
        Activity activity = controller.get();

        List<String> names = filterNames(activity);
        // Expected order: the four global filters, then the account, then each group with its
        // member count, here 1 for Anna.
        assertEquals(Arrays.asList("1::All contacts", "1::Visible groups", "1::Most contacted", "1::Starred",
                "2::com.google::me@example.com", "3::" + family + "::Family::1"), names);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(names.indexOf("3::" + family + "::Family::1"));
        ((RadioButton) activity.findViewById(R.style.Contacts_Widget_Dark)).setChecked(true);
        ((RadioButton) activity.findViewById(ContactsAppWidgetUtils.ContactsWidgetClickAction.TEXT.getId())).setChecked(true);
        activity.findViewById(android.R.id.button1).performClick();

        SharedPreferences prefs = ContactsAppWidgetUtils.getWidgetPreferences(app, widgetId);
        assertEquals("3::" + family + "::Family::1", prefs.getString("com.alviza.android.contacts_filter", null));
        assertEquals("dark", prefs.getString("theme", null));
        // Choosing TEXT is stored as the int 1.
        assertEquals(1, prefs.getInt("com.alviza.android.widget_action_int", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.press_and_hold_widget_to_resize), ShadowToast.getTextOfLatestToast());
        TextView title = (TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.group_name);
        // The redrawn title is the group name in capitals followed by the member count in
        // brackets.
        assertEquals("FAMILY (1)", title.getText().toString());
    }

    @Test
    public void simFilterIsOfferedOnlyWhenSimContactsExist() {
        contacts.addContact("Anna", 3, "555-0101");
        // With only an ordinary contact present, no SIM entry is offered.
        assertFalse(filterNames(configure().get()).contains("4::SIM"));

        contacts = new ContactsFixture();
        // This contact's account type is the one a SIM contact has here.
        contacts.addContact(0, "Sim Sam", "vnd.sec.contact.sim", "SIM1", 0, false, "555-0199");
        List<String> names = filterNames(configure().get());
        // When offered, the SIM entry comes last in the list.
        assertEquals("4::SIM", names.get(names.size() - 1));
    }
}
