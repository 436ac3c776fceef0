/*
 * Loads contacts from the Contacts Provider as a cursor and turns its rows into GridContact
 * objects. loadCursor picks the query by the names flag, the alternative-name setting and the API
 * level. buildFromCursor must then get the same queryAllForNames, so buildContact reads columns
 * that cursor has. All projections share indices 0 to 5 (id, name, photo id, times contacted,
 * starred, last contacted), while 6 and up vary. Built contacts go into a static map of weak
 * references keyed by contact id, which the synchronized static methods share one call at a time.
 */
package com.alviza.android.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.GridContact;
import com.alviza.android.model.IContactsFilterSelector;
import com.alviza.android.model.SortType;
import com.alviza.android.utils.BaseImageContact.PhotoType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for loading contacts from the Contacts Provider.
 */
@SuppressLint("InlinedApi")
public class ContactsLoader {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ContactsLoader() {

    }

    /**
     * Maps a contact id to a WeakReference to its GridContact; a collected contact leaves an entry
     * whose get() is null, which getCachedContact reports as a miss.
     */
    private static HashMap contactCache = new HashMap();

    /**
     * Used on API 14 and up when alternative names are wanted; buildContact reads column 6 as the
     * name override and column 7 as the high-resolution photo id.
     */
    private static final String[] PROJECTION_ALT_PHOTO_FILE = new String[]{
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME_ALTERNATIVE, // 1
            Contacts.PHOTO_ID, // 2
            "times_contacted", // 3
            Contacts.STARRED, // 4
            Contacts.LAST_TIME_CONTACTED, // 5
            Contacts.SORT_KEY_ALTERNATIVE, // 6
            Contacts.PHOTO_FILE_ID, // 7
    };

    /**
     * The pre-API-14 variant without the photo file column; on those releases buildContact reads
     * only PHOTO_ID.
     */
    private static final String[] PROJECTION_ALT = new String[]{
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME_ALTERNATIVE, // 1
            Contacts.PHOTO_ID, // 2
            "times_contacted", // 3
            Contacts.STARRED, // 4
            Contacts.LAST_TIME_CONTACTED, // 5
            Contacts.SORT_KEY_ALTERNATIVE, // 6
    };

    /**
     * Default projection on API 14 and up when names are not requested.
     */
    private static final String[] PROJECTION = new String[]{
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME, // 1
            Contacts.PHOTO_ID, // 2
            "times_contacted", // 3
            Contacts.STARRED, // 4
            Contacts.LAST_TIME_CONTACTED, // 5
            Contacts.SORT_KEY_PRIMARY, // 6
            Contacts.PHOTO_FILE_ID,// 7
    };

    /**
     * Pre-API-14 default; with six columns, indices 6 and 7 do not exist here.
     */
    public static final String[] PROJECTION_BASIC = new String[]{
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME, // 1
            Contacts.PHOTO_ID, // 2
            "times_contacted", // 3
            Contacts.STARRED, // 4
            Contacts.LAST_TIME_CONTACTED, // 5
    };

    /**
     * This is read once when the class loads, and cleared with the setting when the provider
     * rejects the alternative names.
     */
    private static boolean altNamesEnabled = ContactsPlusBaseSettings.isDisplayNameAltSupported();

    /**
     * Used only by queryNameData; the "distinct" parameter is passed to the provider along with
     * the data URI.
     */
    private static final Uri DISTINCT_DATA_URI = ContactsContract.Data.CONTENT_URI.buildUpon()
            .appendQueryParameter("distinct", "true")
            .build();

    /**
     * Indices 0 to 5 match the contact projections so buildContact reads the shared columns the
     * same way; 6 to 9 hold the structured name parts it combines when queryAllForNames is set.
     */
    private final static String[] NAME_PROJECTION = {
            ContactsContract.Data.CONTACT_ID, // 0
            ContactsContract.Data.DISPLAY_NAME, // 1
            ContactsContract.Data.PHOTO_ID, // 2
            "times_contacted", // 3
            ContactsContract.Data.STARRED, // 4
            ContactsContract.Data.LAST_TIME_CONTACTED, // 5
            StructuredName.FAMILY_NAME, // 6
            StructuredName.GIVEN_NAME, // 7
            StructuredName.MIDDLE_NAME, // 8
            StructuredName.PREFIX, // 9
            ContactsContract.Data._ID,

    };

    private static Cursor queryContacts(ContentResolver resolver, IContactsFilterSelector filterSelector, String[] projection, SortType sortType) {
        String sortColumn = null;

        // From API 14 the sort key columns are used; earlier releases sort by the display name
        // columns themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (ContactsPlusBaseSettings.isDisplayByLastName()) {
                sortColumn = Contacts.SORT_KEY_ALTERNATIVE;
            } else {
                sortColumn = Contacts.SORT_KEY_PRIMARY;
            }
        } else {
            if (ContactsPlusBaseSettings.isDisplayByLastName()) {
                sortColumn = Contacts.DISPLAY_NAME_ALTERNATIVE;
            } else {
                sortColumn = Contacts.DISPLAY_NAME;
            }
        }

        String sortOrder = null;
        // Example: FREQUENTLY_USED by first name gives "times_contacted DESC, sort_key ASC"; with
        // starred-first on, "starred DESC, " is put in front.
        switch (sortType) {
            case ALPHABETICALLY :
                sortOrder = sortColumn + " ASC";
                break;
            case FREQUENTLY_USED :
                sortOrder = Contacts.TIMES_CONTACTED + " DESC, " + sortColumn + " ASC";
                break;
            case RECENTLY_USED :
                sortOrder = Contacts.LAST_TIME_CONTACTED + " DESC, " + sortColumn + " ASC";
                break;
            default :
                break;
        }

        if (ContactsPlusBaseSettings.isShowStarredContactsFirst()) {
            sortOrder = Contacts.STARRED + " DESC" + ", " + sortOrder;
        }

        // Example: the clause "in_visible_group=1" with the only-with-numbers setting becomes
        // "(has_phone_number=1) AND (in_visible_group=1)"; with no clause the setting alone gives
        // "has_phone_number=1", and otherwise the selection stays null.
        String filterString = filterSelector.getWhereClause();
        if (filterString != null) {
            if (ContactsPlusBaseSettings.isShowOnlyWithNumbers()) {
                filterString = "(" + Contacts.HAS_PHONE_NUMBER + "=1) AND (" + filterString + ")";
            }
        } else {
            if (ContactsPlusBaseSettings.isShowOnlyWithNumbers()) {
                filterString = Contacts.HAS_PHONE_NUMBER + "=1";
            }
        }

        if (ContactsPlusBaseSettings.isAlvizaDebug()) {
            LogUtils.logForClass(ContactsLoader.class, "loadContactsCursor filter string: \"" + filterString + "\"");
        }

        Uri queryUri = Contacts.CONTENT_URI;
        Uri.Builder uriBuilder = queryUri.buildUpon();
        // The selector can add URI query parameters besides its where clause.
        filterSelector.appendParameters(uriBuilder);

        queryUri = uriBuilder.build();

        Cursor cursor = null;

        // An SQLiteException is swallowed and yields a null cursor, which buildFromCursor turns
        // into an empty list. For the alternative-name columns it goes to loadCursor's fallback.
        try {
            cursor = resolver.query(queryUri, projection, filterString, null, sortOrder);
        } catch (SQLiteException e) {
            // Rethrown only for the two PROJECTION_ALT arrays, whose column 1 is the alternative
            // display name; other exceptions are not caught at all.
            if (Contacts.DISPLAY_NAME_ALTERNATIVE.equals(projection[1])) {
                throw e;
            }
        }
        return cursor;
    }

    private static Cursor queryNameData(ContentResolver resolver, IContactsFilterSelector filterSelector) {
        String selection = buildNameSelection(filterSelector);
        // Rows of one contact are adjacent through the id order, and SQLite sorts NULL last under
        // DESC, so a row with a family name comes first; buildFromCursor keeps only that first row
        // per contact.
        String sortOrder = ContactsContract.Data.CONTACT_ID + " ASC"
                + ", " + StructuredName.FAMILY_NAME + " DESC";
        return resolver.query(DISTINCT_DATA_URI, NAME_PROJECTION, selection, null, sortOrder);
    }

    private static String buildNameSelection(IContactsFilterSelector filterSelector) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        // Yields "(mimetype='vnd.android.cursor.item/name')", followed by " AND (<clause>)" when
        // the selector has a clause.
        sb.append(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE).append("='").append(
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).append("'");
        sb.append(")");

        String filterString = filterSelector.getWhereClause();
        if (filterString != null) {
            sb.append(" AND ").append("(").append(filterString).append(")");
        }
        String selection = sb.toString();
        LogUtils.debugMarked("Selection string is : " + selection);
        return selection;
    }

    /**
     * Loads the contacts list from the Contacts Provider.
     *
     * @param resolver
     *            The content resolver to search with
     * @param filterSelector
     *            An implementation of IContactsFilterSelector used for filtering the contacts
     * @param queryAllForNames
     *            Whether to load alternative display names, or the structured name rows when those aren't supported
     * @param sortType
     *            The sort type of the query
     *
     * @return A cursor that can be passed later on to buildFromCursor
     */
    public static Cursor loadCursor(ContentResolver resolver, IContactsFilterSelector filterSelector, boolean queryAllForNames, SortType sortType) {
        Cursor phoneCursor = null;

        // Three outcomes: an alternative-name projection, the structured-name query, or a plain
        // projection. The setting is read on every call here, whereas buildContact relies on
        // altNamesEnabled.
        if (queryAllForNames) {
            if (ContactsPlusBaseSettings.isDisplayNameAltSupported()) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        phoneCursor = queryContacts(resolver, filterSelector, PROJECTION_ALT_PHOTO_FILE, sortType);
                    } else {
                        phoneCursor = queryContacts(resolver, filterSelector, PROJECTION_ALT, sortType);
                    }
                } catch (Exception e) {
                    // Any failure of the alternative-name query turns the feature off in settings
                    // and in this class, then retries with the structured-name query, so later
                    // loads skip the failing columns.
                    Analytics.trackEvent("Debug", "Loading", "Error querying for column " + Contacts.DISPLAY_NAME_ALTERNATIVE
                            + " on API level " + Build.VERSION.SDK_INT);
                    ContactsPlusBaseSettings.setDisplayNameAltSupported(false);
                    altNamesEnabled = false;
                    phoneCursor = queryNameData(resolver, filterSelector);
                }
            } else {
                // When alternative names are unsupported, names come from the structured-name
                // rows.
                phoneCursor = queryNameData(resolver, filterSelector);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                phoneCursor = queryContacts(resolver, filterSelector, PROJECTION, sortType);
            } else {
                phoneCursor = queryContacts(resolver, filterSelector, PROJECTION_BASIC, sortType);
            }
        }
        return phoneCursor;
    }

    /**
     * Builds a list of GridContact objects from a cursor resulted from the loadCursor method
     *
     * @param phoneCursor
     *            A cursor returned from loadCursor
     * @param includeStats
     *            Whether to read the starred flag and the last contact time
     * @param queryAllForNames
     *            Whether the cursor was loaded with names, as passed to loadCursor
     * @param filterCursor
     *            A cursor of contact IDs; if not null, only contacts with these IDs are returned
     * @param startLetters
     *            A set in which the start-letters of all contacts will be put, or null if you're not interested in that
     *
     * @return A list of GridContact objects, or null if an error occurred
     */
    public synchronized static List buildFromCursor(Cursor phoneCursor, boolean includeStats, boolean queryAllForNames, Cursor filterCursor, Set startLetters) {
        List list = null;
        // A null cursor gives an empty list, while exceptions below give null, so callers can tell
        // the two apart.
        if (phoneCursor == null) {
            LogUtils.logLevel(1, "buildFromCursor with null cursor");
            return new ArrayList();
        }

        try {
            Set allowedIds = null;
            if (filterCursor != null) {
                if (ContactsPlusBaseSettings.isAlvizaDebug()) {
                    LogUtils.logForClass(ContactsLoader.class, "buildFromCursor filterCursor count is " + filterCursor.getCount());
                }
                // Column 0 of the filter cursor holds the allowed ids, read with moveToNext from
                // the cursor's current position.
                allowedIds = new HashSet();
                while (filterCursor.moveToNext()) {
                    allowedIds.add(filterCursor.getLong(0));
                }
            }

            // True only for cursors with fewer than five columns, which no projection in this
            // class produces. For such cursors buildContact skips the name override and the
            // high-resolution photo and marks the items enabled.
            boolean preCache = phoneCursor.getColumnCount() < 5;

            list = new ArrayList(phoneCursor.getCount());
            long prevId = -1;
            while (phoneCursor.moveToNext()) {
                long thisId = phoneCursor.getLong(0);
                // The structured-name query can return several adjacent rows per contact, and only
                // the first is used; prevId changes only when a contact is added to the list.
                if (thisId == prevId) {
                    // not first row of this contact
                    continue;
                }

                if (allowedIds != null && !allowedIds.contains(thisId)) {
                    continue;
                }

                GridContact contactListItem = buildContact(phoneCursor, thisId, queryAllForNames, includeStats, preCache);
                if (contactListItem != null) {
                    list.add(contactListItem);
                    prevId = contactListItem.contactId;

                    if (startLetters != null && contactListItem != null && !TextUtils.isEmpty(contactListItem.name)) {
                        // E.g. the name "ann" adds 'A'; empty names add nothing.
                        startLetters.add(Character.toUpperCase(contactListItem.name.charAt(0)));
                    }
                }

            }
        } catch (IllegalStateException e) {
            // Any error discards the whole list, though contacts built so far stay in the cache.
            LogUtils.logLevel(0, "IllegalStateException in buildFromCursor " + e.getMessage());
            list = null;
        } catch (NullPointerException e) {
            LogUtils.logLevelWithThrowable(0, "NullPointerException in buildFromCursor: " + phoneCursor, e);
            list = null;
        } catch (Exception e) {
            LogUtils.logLevelWithThrowable(0, "Exception in buildFromCursor " + e.getClass().getName() + " / " + e.getMessage(), e);
            list = null;
        }

        return list;
    }

    public synchronized static GridContact buildContact(Cursor phoneCursor, long contactId, boolean queryAllForNames, boolean includeStats, boolean isPreCacheName) {
        GridContact contactListItem = getCachedContact(contactId);

        // A contact is built when it is not cached, or when its cached copy came from a pre-cache
        // cursor (enabled true) and this call is not a pre-cache one. Example: a pre-cache pass
        // stores an item with enabled true; the next full pass replaces it with one whose enabled
        // is false; later calls of either kind return that cached item unchanged, so its name and
        // stats are not refreshed.
        if (contactListItem == null || (contactListItem.enabled && !isPreCacheName)) {
            // new entry
            String name = phoneCursor.getString(1);
            String nameOverride = null;
            if (altNamesEnabled && !isPreCacheName) {
                try {
                    // With alternative names on, column 6 of the queried projection supplies the
                    // override, such as SORT_KEY_ALTERNATIVE for the PROJECTION_ALT arrays.
                    nameOverride = phoneCursor.getString(6);
                } catch (IllegalStateException e) {
                }
            } else if (queryAllForNames) {
                String prefix = phoneCursor.getString(9);
                String familyName = phoneCursor.getString(6);
                String givenName = phoneCursor.getString(7);
                String middleName = phoneCursor.getString(8);
                // Example: familyName "Lee", givenName "Ann", prefix "Dr." gives "Lee, Dr. Ann" with
                // override "Lee, Ann". A middle name "Q" then makes it "Lee, Dr. Ann Q". Nothing
                // changes unless the display name contains familyName.
                if ((!TextUtils.isEmpty(familyName)) && (!TextUtils.isEmpty(givenName)) && (name.contains(familyName))) {
                    if (!TextUtils.isEmpty(prefix)) {
                        name = familyName + ", " + prefix + " " + givenName;
                        nameOverride = familyName + ", " + givenName;
                    } else {
                        name = familyName + ", " + givenName;
                    }
                    if (!TextUtils.isEmpty(middleName)) {
                        name = name + " " + middleName;
                    }
                }
            }

            // A null display name becomes "", so name is never null.
            if (name == null) {
                name = "";
            }

            long photoId = -1;
            PhotoType photoType = PhotoType.THUMBNAIL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !isPreCacheName) {
                try {
                    // Column 7 is the photo file id; if it is missing or not positive, column 2
                    // PHOTO_ID is used as a thumbnail instead. E.g. photo file id 0 and photo id
                    // 17 give 17 with THUMBNAIL.
                    photoId = phoneCursor.getLong(7);
                    photoType = PhotoType.HIGH_RES;
                } catch (IllegalStateException e) {
                    // thrown when the column doesn't exist
                }
                if (photoId <= 0) {
                    photoId = phoneCursor.getLong(2);
                    photoType = PhotoType.THUMBNAIL;
                }
            } else {
                photoId = phoneCursor.getLong(2);
            }

            boolean isStarred = false;
            long lastTimeContacted = 0;
            // Times contacted is always read; starred and last time are read only with
            // includeStats, otherwise false and 0.
            int timesContacted = phoneCursor.getInt(3);

            if (includeStats) {
                isStarred = (phoneCursor.getInt(4) != 0);
                lastTimeContacted = phoneCursor.getLong(5);
            }

            contactListItem = new GridContact(contactId, name, photoId, isStarred, timesContacted, lastTimeContacted);
            contactListItem.photoType = photoType;
            if (!TextUtils.isEmpty(nameOverride)) {
                contactListItem.setDisplayNameOverride(nameOverride);
            }

            // Marks pre-cache items as enabled, which the check above uses to rebuild them later
            // from a full cursor.
            contactListItem.enabled = isPreCacheName;

            // Replaces any earlier reference for this id; only a weak reference is held, so the
            // cache alone does not keep a contact in memory.
            contactCache.put(contactId, new WeakReference(contactListItem));
        }

        return contactListItem;
    }

    public synchronized static GridContact getCachedContact(long contactId) {
        GridContact contactListItem = null;
        // Null when the id was never cached or its contact has been garbage collected.
        WeakReference ref = (WeakReference) contactCache.get(contactId);
        if (ref != null) {
            contactListItem = (GridContact) ref.get();
        }
        return contactListItem;
    }
}
