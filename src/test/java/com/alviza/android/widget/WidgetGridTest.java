/*
 * Tests for the widget grid and the contact loading behind it. factory() sets up
 * ContactWidgetService for widget 7 and returns its view factory; the stored filter decides its
 * class, "5::" giving UserDefinedContactsRemoteViewsFactory and anything else tried here giving
 * ContactsRemoteViewsFactory. Each cell is applied as a collection child so its fill-in intent can
 * be read back by reflection. Two tests call ContactsLoader directly to check ordering, the
 * numbers-only setting, and the fallback when the provider rejects alternative names.
 */
package com.alviza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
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
import com.android.providers.contacts.StandInContactsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetGridTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContactsFixture contacts;
    /**
     * This id is passed in the service intent and also keys the preferences, so values written in
     * a test reach the factory.
     */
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
        // onCreate has to run before getCount and getViewAt; the service does not call it when it
        // hands out the factory.
        factory.onCreate();
        return factory;
    }

    /** The cell as the widget host shows it: a collection child, which takes fill-in intents. */
    private View cell(RemoteViewsService.RemoteViewsFactory factory, int position) throws Exception {
        RemoteViews views = factory.getViewAt(position);
        // The flag value 2 is passed by reflection; with it set, apply keeps the fill-in intents
        // the cell carries.
        RemoteViews.class.getMethod("addFlags", int.class).invoke(views, 2);
        // apply inflates the RemoteViews into a real View; the FrameLayout is only a parent for
        // layout params.
        return views.apply(app, new FrameLayout(app));
    }

    private static String name(View cell) {
        return ((TextView) cell.findViewById(R.id.widget_contact_name)).getText().toString();
    }

    private static Intent fillIn(View cell) throws Exception {
        // The fill-in intent is stored as a view tag under an internal framework id, which has to
        // be looked up by name.
        int tag = (Integer) Class.forName("com.android.internal.R$id").getField("fillInIntent").get(null);
        Object response = cell.findViewById(R.id.widget_contact_pic_layout).getTag(tag);
        // The tag holds a response object whose private mFillIntent field is the intent; it is
        // read with access forced open.
        java.lang.reflect.Field intent = response.getClass().getDeclaredField("mFillIntent");
        intent.setAccessible(true);
        return (Intent) intent.get(response);
    }

    @Test
    public void gridShowsTheFilterContactsByTimesContactedWithPhotoActionAndFillIn() throws Exception {
        contacts.addContact("Rarely", 1, "555-0001");
        // Times contacted 1, 9 and 5 give the expected order Often (9), Starred Sue (5), Rarely
        // (1).
        long often = contacts.addContact("Often", 9, "555-0009");
        contacts.addContact(0, "Starred Sue", "com.google", "me@example.com", 5, true, "555-0005");
        // An 8-pixel photo is stored, yet the assertion below expects the cell bitmap at the
        // dimension width, so the photo is resized to the cell.
        contacts.addPhoto(often, 8);
        // Action 1 and a stored number for Often are what its fill-in intent is expected to carry.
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
        // With a stored action the badge on the cell is shown.
        assertEquals(View.VISIBLE, first.findViewById(R.id.widget_contact_action_badge).getVisibility());
        Intent fillIn = fillIn(first);
        assertEquals(often, fillIn.getLongExtra("com.alviza.android.contact_id", -1));
        assertEquals(1, fillIn.getIntExtra("com.alviza.android.contact_action", -1));
        assertEquals("555-0009", fillIn.getStringExtra("com.alviza.android.contact_phone"));
        // Rarely has no photo, so its cell shows the missing_pic drawable.
        assertEquals(R.drawable.missing_pic, shadowOf(((ImageView) cell(factory, 2).findViewById(R.id.widget_contact_pic))
                .getDrawable()).getCreatedFromResId());
    }

    /** A photo row without a blob first, so the thumbnail fails and the cell falls back to a photo of the cell width. */
    private int addFallbackPhoto(long contactId) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", contactId);
        values.put("mimetype", "vnd.android.cursor.item/photo");
        // The first photo row has no blob, so reading its thumbnail fails.
        contacts.resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        int width = app.getResources().getDimensionPixelSize(R.dimen.desktop_widget_image_width);
        // The second photo is exactly the cell width, so no resize is needed and the same bitmap
        // can end up in the cell.
        contacts.addPhoto(contactId, width);
        return width;
    }

    private static Bitmap photo(View cell) {
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.widget_contact_pic)).getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fallbackPhotoOfTheCellWidthStaysUsableInBothGridsAndNoStoredFilterShowsAll() throws Exception {
        int width = addFallbackPhoto(contacts.addContact(1457, "Contact 1457", "com.google", "me@example.com", 1, false, "555-1457"));

        RemoteViewsService.RemoteViewsFactory all = factory();
        assertTrue(all instanceof ContactsRemoteViewsFactory);
        assertEquals(1, all.getCount());
        Bitmap photo = photo(cell(all, 0));
        assertEquals(width, photo.getWidth());
        // The photo used for the cell must still be usable after the cell is built, here and in
        // the user-defined grid below.
        assertFalse(photo.isRecycled());

        // "5::" makes the service return the user-defined factory for the same contact.
        prefs.edit().putString("com.alviza.android.contacts_filter", "5::").commit();
        RemoteViewsService.RemoteViewsFactory chosen = factory();
        assertTrue(chosen instanceof UserDefinedContactsRemoteViewsFactory);
        assertFalse(photo(cell(chosen, 0)).isRecycled());
    }

    @Test
    public void userDefinedGridShowsTheFilterIdsWithTheStoredDefaultAction() throws Exception {
        for (long id : new long[] { 1371, 1457, 1484, 1500 }) {
            // Times contacted are id % 7: 6, 1, 0 and 2 for the four ids.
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
            // The stored WHATSAPP id reaches every cell's fill-in intent as 20.
            assertEquals(20, fillIn(cell).getIntExtra("com.alviza.android.contact_action", -1));
            // In this grid the action badge stays hidden even with a stored action.
            assertEquals(View.GONE, cell.findViewById(R.id.widget_contact_action_badge).getVisibility());
        }
        assertEquals(3, names.size());
        // Three of the four contacts are expected, and Contact 1500 is not among them.
        assertTrue(names.containsAll(java.util.Arrays.asList("Contact 1371", "Contact 1457", "Contact 1484")));
    }

    @Test
    public void contactsQueryKeepsOnlyContactsWithNumbersAndStarredFirstWhenSet() {
        // Contacted 50 times, this contact would lead by frequency, but having no number it must
        // be dropped.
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
        // Starred Sue, contacted once, comes before Often, contacted 9 times, so starred-first
        // wins over frequency.
        assertEquals("Starred Sue", ((GridContact) loaded.get(0)).name);
        assertEquals("Often", ((GridContact) loaded.get(1)).name);
    }

    /** A provider without the alternative-name column, as some phones have. */
    public static class NoAlternativeNamesProvider extends StandInContactsProvider {
        /**
         * Any query whose projection asks for display_name_alt fails with the same
         * SQLiteException; every other query passes through unchanged.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (projection != null && Arrays.asList(projection).contains("display_name_alt")) {
                throw new SQLiteException("no such column: display_name_alt");
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void namesLoadFallsBackToStructuredNamesWhenTheProviderRejectsAlternativeNames() {
        // Registered under the contacts authority, this provider answers the resolver in place of
        // the usual one.
        Robolectric.setupContentProvider(NoAlternativeNamesProvider.class, ContactsContract.AUTHORITY);
        long ann = contacts.addContact("Ann Lee", 1, "555-0001");
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", ann);
        name.put("mimetype", "vnd.android.cursor.item/name");
        // data2, data3 and data4 are the given name, family name and prefix columns of a
        // structured name row.
        name.put("data2", "Ann");
        name.put("data3", "Lee");
        name.put("data4", "Dr.");
        contacts.resolver.insert(ContactsContract.Data.CONTENT_URI, name);

        List loaded = ContactsLoader.buildFromCursor(ContactsLoader.loadCursor(app.getContentResolver(),
                GlobalFilter.ALL_CONTACTS, true, SortType.ALPHABETICALLY), true, true, null, null);

        assertEquals(1, loaded.size());
        // Built from the structured name, the full name reads "Lee, Dr. Ann", while getDisplayName
        // leaves the prefix out.
        assertEquals("Lee, Dr. Ann", ((GridContact) loaded.get(0)).name);
        assertEquals("Lee, Ann", ((GridContact) loaded.get(0)).getDisplayName());
        // After the failed query the settings report alternative names as unsupported.
        assertFalse(ContactsPlusBaseSettings.isDisplayNameAltSupported());
    }
}
