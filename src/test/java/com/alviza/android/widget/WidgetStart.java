/*
 * Runs the app end to end under Robolectric and prints what a user would see, asserting nothing.
 * It seeds an account, one group and four contacts, then creates a widget and drives its configure
 * activity by picking a filter, a dark style and a text click action. It then prints the widget
 * title and the name in each grid cell. The one widget id ties the configure activity, the widget
 * view and the grid factory together.
 */
package com.alviza.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not part of the suite: the app as a launcher would use it, with a few
 * contacts in the contacts-provider stand-in. Run: mvn -B test -Dtest=WidgetStart
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ContactsFixture contacts = new ContactsFixture();
        // The account is registered with the shadow AccountManager under the same name and type
        // that the group below is given.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        long family = contacts.addGroup("Family", "com.google", "me@example.com");
        for (String[] person : new String[][] { { "Mum", "12" }, { "Dad", "7" }, { "Zoe", "30" }, { "Colleague", "2" } }) {
            // The second column is used twice: it is parsed as an int for the fixture and appended
            // to the phone number, so Mum gets 555-0112.
            long id = contacts.addContact(person[0], Integer.parseInt(person[1]), "555-01" + person[1]);
            // Everyone but Colleague joins Family, which leaves one contact with no group
            // membership at all.
            if (!person[0].equals("Colleague")) {
                contacts.addData(id, "vnd.android.cursor.item/group_membership", String.valueOf(family), false);
            }
        }

        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ContactsAppWidgetProvider.class,
                R.layout.desktop_widget_grid);
        ContactsAppWidgetConfigure configure = Robolectric.buildActivity(ContactsAppWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ContactsAppWidgetConfigure.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        Spinner spinner = (Spinner) configure.findViewById(R.id.spinner);
        SpinnerAdapter filters = spinner.getAdapter();
        for (int i = 0; i < filters.getCount(); i++) {
            System.out.println("filter offered: " + filters.getItem(i));
            // Every offered filter is printed, and the one whose text starts with 3:: is selected;
            // if several match, the last one wins, and if none does, the spinner keeps its
            // default.
            if (filters.getItem(i).toString().startsWith("3::")) {
                spinner.setSelection(i);
            }
        }
        ((RadioButton) configure.findViewById(R.style.Contacts_Widget_Dark)).setChecked(true);
        ((RadioButton) configure.findViewById(ContactsAppWidgetUtils.ContactsWidgetClickAction.TEXT.getId())).setChecked(true);
        configure.findViewById(android.R.id.button1).performClick();

        TextView title = (TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.group_name);
        System.out.println("widget " + widgetId + " title: " + title.getText());
        // The grid factory is asked for with the same widget id that the configure activity was
        // given.
        RemoteViewsService.RemoteViewsFactory grid = Robolectric.setupService(ContactWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // RemoteViewsFactory requires onCreate before getCount and getViewAt.
        grid.onCreate();
        for (int i = 0; i < grid.getCount(); i++) {
            // Each cell's RemoteViews is inflated into real views under a throwaway FrameLayout so
            // that its name TextView can be read.
            TextView name = (TextView) grid.getViewAt(i).apply(app, new FrameLayout(app)).findViewById(R.id.widget_contact_name);
            System.out.println("grid cell " + i + ": " + name.getText());
        }
    }
}
