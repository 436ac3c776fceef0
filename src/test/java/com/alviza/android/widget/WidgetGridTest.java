package com.alviza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.GridContact;
import com.alviza.android.board.filters.GlobalFilter;
import com.alviza.android.model.SortType;
import com.alviza.android.utils.ContactsLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetGridTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContactsFixture contacts;
    private final int widgetId = 7;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        contacts = new ContactsFixture();
        prefs = ContactsAppWidgetUtils.getWidgetPreferences(app, widgetId);
    }

    private RemoteViewsService.RemoteViewsFactory factory() {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ContactWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        return factory;
    }

    /** The cell as the widget host shows it: a collection child, which takes fill-in intents. */
    private View cell(RemoteViewsService.RemoteViewsFactory factory, int position) throws Exception {
        RemoteViews views = factory.getViewAt(position);
        RemoteViews.class.getMethod("addFlags", int.class).invoke(views, 2);
        return views.apply(app, new FrameLayout(app));
    }

    private static String name(View cell) {
        return ((TextView) cell.findViewById(R.id.widget_contact_name)).getText().toString();
    }

    private static Intent fillIn(View cell) throws Exception {
        int tag = (Integer) Class.forName("com.android.internal.R$id").getField("fillInIntent").get(null);
        Object response = cell.findViewById(R.id.widget_contact_pic_layout).getTag(tag);
        java.lang.reflect.Field intent = response.getClass().getDeclaredField("mFillIntent");
        intent.setAccessible(true);
        return (Intent) intent.get(response);
    }

    @Test
    public void gridShowsTheFilterContactsByTimesContactedWithPhotoActionAndFillIn() throws Exception {
        contacts.addContact("Rarely", 1, "555-0001");
        long often = contacts.addContact("Often", 9, "555-0009");
        contacts.addContact(0, "Starred Sue", "com.google", "me@example.com", 5, true, "555-0005");
        contacts.addPhoto(often, 8);
        prefs.edit().putString("com.alviza.android.contacts_filter", GlobalFilter.ALL_CONTACTS.getName())
                .putInt("com.alviza.android.widget_action_int", 1)
                .putString("com.alviza.android.contact_phone." + often, "555-0009").commit();

        RemoteViewsService.RemoteViewsFactory factory = factory();

        assertTrue(factory instanceof ContactsRemoteViewsFactory);
        assertEquals(3, factory.getCount());
        View first = cell(factory, 0);
        assertEquals("Often", name(first));
        assertEquals("Starred Sue", name(cell(factory, 1)));
        assertEquals("Rarely", name(cell(factory, 2)));
        ImageView pic = (ImageView) first.findViewById(R.id.widget_contact_pic);
        int width = app.getResources().getDimensionPixelSize(R.dimen.desktop_widget_image_width);
        assertEquals(width, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, first.findViewById(R.id.widget_contact_action_badge).getVisibility());
        Intent fillIn = fillIn(first);
        assertEquals(often, fillIn.getLongExtra("com.alviza.android.contact_id", -1));
        assertEquals(1, fillIn.getIntExtra("com.alviza.android.contact_action", -1));
        assertEquals("555-0009", fillIn.getStringExtra("com.alviza.android.contact_phone"));
        assertEquals(R.drawable.missing_pic, shadowOf(((ImageView) cell(factory, 2).findViewById(R.id.widget_contact_pic))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void userDefinedGridShowsTheFilterIdsWithTheStoredDefaultAction() throws Exception {
        for (long id : new long[] { 1371, 1457, 1484, 1500 }) {
            contacts.addContact(id, "Contact " + id, "com.google", "me@example.com", (int) (id % 7), false, "555-" + id);
        }
        prefs.edit().putString("com.alviza.android.contacts_filter", "5::")
                .putInt("com.alviza.android.widget_action_int", ContactsAppWidgetUtils.ContactsWidgetClickAction.WHATSAPP.getId())
                .commit();

        RemoteViewsService.RemoteViewsFactory factory = factory();

        assertTrue(factory instanceof UserDefinedContactsRemoteViewsFactory);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < factory.getCount(); i++) {
            View cell = cell(factory, i);
            names.add(name(cell));
            assertEquals(20, fillIn(cell).getIntExtra("com.alviza.android.contact_action", -1));
            assertEquals(View.GONE, cell.findViewById(R.id.widget_contact_action_badge).getVisibility());
        }
        assertEquals(3, names.size());
        assertTrue(names.containsAll(java.util.Arrays.asList("Contact 1371", "Contact 1457", "Contact 1484")));
    }

    @Test
    public void contactsQueryKeepsOnlyContactsWithNumbersAndStarredFirstWhenSet() {
        contacts.addContact("No Number", 50);
        contacts.addContact("Often", 9, "555-0009");
        contacts.addContact(0, "Starred Sue", "com.google", "me@example.com", 1, true, "555-0005");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("showOnlyWithNumbers", true).putBoolean("showStarredContactsFirst", true).commit();
        assertTrue(ContactsPlusBaseSettings.isShowOnlyWithNumbers());

        List loaded = ContactsLoader.buildFromCursor(ContactsLoader.loadCursor(app.getContentResolver(),
                GlobalFilter.ALL_CONTACTS, false, SortType.FREQUENTLY_USED), true, false, null, null);

        assertNotNull(loaded);
        assertEquals(2, loaded.size());
        assertEquals("Starred Sue", ((GridContact) loaded.get(0)).name);
        assertEquals("Often", ((GridContact) loaded.get(1)).name);
    }
}
