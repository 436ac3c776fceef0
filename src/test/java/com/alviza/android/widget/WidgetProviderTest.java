/*
 * Tests for ContactsAppWidgetProvider on a widget created through the shadow AppWidgetManager and
 * seeded with the Starred filter and the dark theme. One test sends an update straight to
 * onReceive and reads the drawn title, its colour and the click handlers. The other broadcasts the
 * settings toggle, runs the main looper so it is delivered, then checks the stored edit flag, the
 * toast, the edit title and where click intents point.
 */
package com.alviza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int widgetId;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The fixture is built for its setup only; no reference to it is kept.
        new ContactsFixture();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(ContactsAppWidgetProvider.class, R.layout.desktop_widget_grid);
        prefs = ContactsAppWidgetUtils.getWidgetPreferences(app, widgetId);
        // The "1::Starred" filter and the dark theme are what every draw in these tests reads.
        prefs.edit().putString("com.alviza.android.contacts_filter", "1::Starred").putString("theme", "dark").commit();
    }

    private TextView title() {
        return (TextView) widgets.getViewFor(widgetId).findViewById(R.id.group_name);
    }

    @Test
    public void updateDrawsTheStoredFilterInTheWidgetTheme() {
        // onReceive is called directly with the update action and the id array.
        new ContactsAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));

        View view = widgets.getViewFor(widgetId);
        assertEquals("STARRED", title().getText().toString());
        // The title takes the dark title colour, matching the stored theme.
        assertEquals(app.getResources().getColor(R.color.title_color_dark), title().getCurrentTextColor());
        assertTrue(view.findViewById(R.id.settings).hasOnClickListeners());
        assertTrue(view.findViewById(R.id.icon).hasOnClickListeners());
    }

    @Test
    public void settingsToggleStoresEditModeAndRedrawsWithTheEditTitle() {
        app.sendBroadcast(new Intent("com.alviza.android.widget.settings_toggle")
                .setClass(app, ContactsAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("com.alviza.android.widget.settings_toggle", true));
        // A broadcast is only queued; idling the main looper delivers it before the assertions
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("com.alviza.android.widget.settings_toggle", false));
        assertEquals(app.getString(R.string.tapp_a_contact_to_edit), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.edit_widget), title().getText().toString());
        // In edit mode the click intent targets the action selector activity.
        assertEquals(ActionSelectorDialogActivity.class.getName(),
                ContactsAppWidgetProvider.createClickIntent(app, true).getComponent().getClassName());
    }
}
