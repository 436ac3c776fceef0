/*
 * Builds contact data by inserting rows through the application's ContentResolver into
 * StandInContactsProvider, which the constructor registers under the contacts authority. The
 * constructor also clears static caches by reflection through setStatic. addContact inserts a raw
 * contact and then one phone data row per number; addData, addPhoto and addGroup each insert a
 * single row. awaitStartTasks and setStatic are static, so tests such as UsageLoggingTest use them
 * without building a fixture. A fixture must be constructed before inserting, since that is where
 * the provider is registered.
 */
package com.alviza.android.widget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.filters.AccountFilter;
import com.alviza.android.board.filters.GroupFilter;
import com.alviza.android.model.ContactsFilterProvider;
import com.alviza.android.utils.ContactsLoader;
import com.alviza.android.utils.TelephonyInfo;
import com.android.providers.contacts.StandInContactsProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Contacts in the stand-in provider, and the process-wide caches cleared between tests (one JVM
 * runs them all, where a phone would start a new process).
 */
public class ContactsFixture {
    public final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    public ContactsFixture() {
        // Registering here gives each test that builds a fixture its own provider for the contacts
        // authority.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        // Caches are nulled or swapped for empty maps so data loaded by an earlier test in the
        // same JVM is not reused; altNamesEnabled is set back to true.
        setStatic(ContactsFilterProvider.class, "filters", null);
        setStatic(AccountFilter.class, "labelCache", null);
        setStatic(AccountFilter.class, "instances", new HashMap());
        setStatic(GroupFilter.class, "groupCache", new HashMap());
        setStatic(ContactsLoader.class, "contactCache", new HashMap());
        setStatic(ContactsLoader.class, "altNamesEnabled", true);
        setStatic(ContactsPlusBaseSettings.class, "dualSimCache", null);
        setStatic(TelephonyInfo.class, "instance", null);
    }

    public long addContact(long id, String name, String accountType, String accountName, int timesContacted,
            boolean starred, String... phones) {
        ContentValues values = new ContentValues();
        // An id of 0 or less lets the provider pick one; a positive id is inserted as given.
        if (id > 0) {
            values.put("_id", id);
        }
        values.put("display_name", name);
        values.put("account_type", accountType);
        values.put("account_name", accountName);
        values.put("times_contacted", timesContacted);
        values.put("starred", starred ? 1 : 0);
        // parseId reads the id at the end of the returned URI, and that raw-contact id is what the
        // data rows refer to.
        long contactId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        for (String phone : phones) {
            // Each number becomes a non-primary phone row, in the order given.
            addData(contactId, "vnd.android.cursor.item/phone_v2", phone, false);
        }
        return contactId;
    }

    public long addContact(String name, int timesContacted, String... phones) {
        // Short form: a fixed account, not starred, with the provider choosing the id.
        return addContact(0, name, "com.google", "me@example.com", timesContacted, false, phones);
    }

    public long addData(long contactId, String mimetype, String data1, boolean superPrimary) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", contactId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        // Every data row gets TYPE_MOBILE in data2, whatever its mimetype.
        values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // The one flag sets both is_primary and is_super_primary.
        values.put("is_primary", superPrimary ? 1 : 0);
        values.put("is_super_primary", superPrimary ? 1 : 0);
        return ContentUris.parseId(resolver.insert(ContactsContract.Data.CONTENT_URI, values));
    }

    /** A photo row holding a PNG of the given width. */
    public void addPhoto(long contactId, int width) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A square bitmap of width by width pixels; PNG is lossless, so the quality value of 100
        // has no effect.
        Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", contactId);
        values.put("mimetype", "vnd.android.cursor.item/photo");
        values.put("data15", png.toByteArray());
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    public long addGroup(String title, String accountType, String accountName) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("account_type", accountType);
        values.put("account_name", accountName);
        // The source id is derived from the title, so groups with different titles get different
        // source ids.
        values.put("sourceid", "source-" + title);
        return ContentUris.parseId(resolver.insert(ContactsContract.Groups.CONTENT_URI, values));
    }

    /** Waits until the tasks the application's start queued (its logging-status fetch) have ended. */
    public static void awaitStartTasks() throws Exception {
        // The executor runs tasks one at a time in queue order, so this empty task ends only after
        // every task queued before it. get then returns, or throws TimeoutException after 60 s
        // rather than hanging.
        FutureTask<Void> done = new FutureTask<Void>(() -> { }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(60, TimeUnit.SECONDS);
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            // getDeclaredField looks only at fields declared on owner itself. A missing field, a
            // wrong value type or a static final field raises a reflective exception, which is
            // rethrown as AssertionError so the test fails at this call.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
