/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Tests and the README start register it. It keeps raw contacts, data rows and groups in
 * an in-memory SQLite database; each raw contact is its own aggregate contact, whose
 * has_phone_number, photo_id, photo_file_id and in_visible_group come from its data rows. Queries
 * run with the caller's own projection, selection, arguments and sort order.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StandInContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_DATA = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int DISPLAY_PHOTO = 4;
    private static final int DATA = 5;
    private static final int RAW_CONTACTS = 6;
    private static final int GROUPS = 7;
    private static final int GROUPS_SUMMARY = 8;

    private static final String PHOTO = "'vnd.android.cursor.item/photo'";
    private static final String PHONE = "'vnd.android.cursor.item/phone_v2'";
    private static final String MEMBERSHIP = "'vnd.android.cursor.item/group_membership'";

    /**
     * The trigger makes each inserted raw contact its own contact, and the view takes the sort
     * keys and lookup straight from the display name and id. The real contacts provider instead
     * aggregates matching raw contacts into one contact and computes its own sort and lookup keys.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
                    + " account_type TEXT, display_name TEXT, times_contacted INTEGER DEFAULT 0,"
                    + " last_time_contacted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                    + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT,"
                    + " data3 TEXT, data4 TEXT, data5 TEXT, data14 INTEGER, data15 BLOB)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, account_name TEXT, account_type TEXT,"
                    + " sourceid TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)",
            "CREATE TRIGGER raw_contact_aggregate AFTER INSERT ON raw_contacts"
                    + " BEGIN UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END",
            "CREATE TRIGGER data_contact AFTER INSERT ON data BEGIN UPDATE data SET contact_id ="
                    + " (SELECT contact_id FROM raw_contacts WHERE _id = NEW.raw_contact_id) WHERE _id = NEW._id; END",
            "CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r.display_name AS display_name,"
                    + " r.display_name AS display_name_alt, r.display_name AS sort_key, r.display_name AS sort_key_alt,"
                    + " r._id || '.' || r.display_name AS lookup, r.times_contacted AS times_contacted,"
                    + " r.last_time_contacted AS last_time_contacted, r.starred AS starred,"
                    + " (SELECT MIN(_id) FROM data WHERE contact_id = r.contact_id AND mimetype = " + PHOTO + ") AS photo_id,"
                    + " (SELECT MIN(data14) FROM data WHERE contact_id = r.contact_id AND mimetype = " + PHOTO + ") AS photo_file_id,"
                    + " EXISTS (SELECT 1 FROM data WHERE contact_id = r.contact_id AND mimetype = " + PHONE + ") AS has_phone_number,"
                    + " (NOT EXISTS (SELECT 1 FROM data WHERE contact_id = r.contact_id AND mimetype = " + MEMBERSHIP + ")"
                    + " OR EXISTS (SELECT 1 FROM data d JOIN groups g ON g._id = d.data1 WHERE d.contact_id = r.contact_id"
                    + " AND d.mimetype = " + MEMBERSHIP + " AND g.group_visible = 1)) AS in_visible_group"
                    + " FROM raw_contacts r WHERE r.deleted = 0",
            "CREATE VIEW view_data AS SELECT d.*, c.display_name AS display_name, c.photo_id AS photo_id,"
                    + " c.times_contacted AS times_contacted, c.starred AS starred,"
                    + " c.last_time_contacted AS last_time_contacted FROM data d JOIN view_contacts c ON c._id = d.contact_id",
            "CREATE VIEW view_groups_summary AS SELECT g.*,"
                    + " (SELECT COUNT(DISTINCT contact_id) FROM data WHERE mimetype = " + MEMBERSHIP + " AND data1 = g._id) AS summ_count,"
                    + " (SELECT COUNT(DISTINCT d.contact_id) FROM data d JOIN view_contacts c ON c._id = d.contact_id"
                    + " WHERE d.mimetype = " + MEMBERSHIP + " AND d.data1 = g._id AND c.has_phone_number) AS summ_phones"
                    + " FROM groups g",
    };

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        matcher.addURI(authority, "contacts", CONTACTS);
        matcher.addURI(authority, "contacts/#/data", CONTACT_DATA);
        matcher.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        matcher.addURI(authority, "display_photo/#", DISPLAY_PHOTO);
        matcher.addURI(authority, "data", DATA);
        matcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(authority, "groups", GROUPS);
        matcher.addURI(authority, "groups_summary", GROUPS_SUMMARY);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (matcher.match(uri)) {
            case CONTACTS:
                builder.setTables("view_contacts");
                String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
                String accountType = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
                if (accountName != null && accountType != null) {
                    builder.appendWhere("_id IN (SELECT contact_id FROM raw_contacts WHERE account_name = ");
                    builder.appendWhereEscapeString(accountName);
                    builder.appendWhere(" AND account_type = ");
                    builder.appendWhereEscapeString(accountType);
                    builder.appendWhere(")");
                }
                break;
            case CONTACT_DATA:
                builder.setTables("view_data");
                builder.appendWhere("contact_id = " + ContentUris.parseId(withoutLast(uri)));
                break;
            case CONTACT_PHOTO:
                builder.setTables("view_data");
                builder.appendWhere("_id = (SELECT photo_id FROM view_contacts WHERE _id = "
                        + ContentUris.parseId(withoutLast(uri)) + ")");
                break;
            case DATA:
                builder.setTables("view_data");
                builder.setDistinct(Boolean.parseBoolean(uri.getQueryParameter("distinct")));
                break;
            case RAW_CONTACTS:
                builder.setTables("raw_contacts");
                break;
            case GROUPS:
                builder.setTables("groups");
                break;
            case GROUPS_SUMMARY:
                builder.setTables("view_groups_summary");
                break;
            // Only these eight paths are matched here. Any other contacts URI, such as the lookup
            // or filter URIs that the real provider serves, throws.
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Inserts raw contacts (each one a contact of its own), data rows of a raw contact, or groups.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (matcher.match(uri)) {
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data";
                break;
            case GROUPS:
                table = "groups";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(table, null, values));
    }

    /**
     * The contact's thumbnail (contacts/#/photo) or the display photo of a photo file id.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor photo;
        switch (matcher.match(uri)) {
            case CONTACT_PHOTO:
                photo = query(uri, new String[] { "data15" }, null, null, null);
                break;
            case DISPLAY_PHOTO:
                photo = query(ContactsContract.Data.CONTENT_URI, new String[] { "data15" },
                        "mimetype = " + PHOTO + " AND data14 = ?", new String[] { uri.getLastPathSegment() }, null);
                break;
            default:
                throw new FileNotFoundException(uri.toString());
        }
        try {
            if (!photo.moveToFirst() || photo.isNull(0)) {
                throw new FileNotFoundException("No photo at " + uri);
            }
            File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(photo.getBlob(0));
            out.close();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        } finally {
            photo.close();
        }
    }

    private static Uri withoutLast(Uri uri) {
        String path = uri.getPath();
        return uri.buildUpon().path(path.substring(0, path.lastIndexOf('/'))).build();
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas the real provider returns the MIME type of contacts,
        // data and groups URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw in this stub; the real provider applies them.
        throw new UnsupportedOperationException("The stand-in takes no updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes always throw in this stub; the real provider supports them.
        throw new UnsupportedOperationException("The stand-in takes no deletes");
    }
}
