/*
 * Filters to contacts whose raw contacts belong to one of the SIM account types listed here. A
 * single lazily created instance is shared. The same raw-contact query backs both the filter's
 * query and the hasSimContacts check.
 */
package com.alviza.android.board.filters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.lib.R$string;
import com.alviza.android.widget.R;
import com.alviza.android.model.IContactsFilterSelector.BaseContactsFilterSelector;
import com.alviza.android.utils.Analytics;

public class SIMFilter extends BaseContactsFilterSelector {
    private static SIMFilter instance;

    private SIMFilter() {

    }

    public static SIMFilter getInstance() {
        if (instance == null) {
            instance = new SIMFilter();
        }
        return instance;
    }

    @Override
    public int getFilterType() {
        return 4;
    }

    @Override
    public String getSelection() {
        // The fixed "SIM" string feeds getName, while getShortLabel shows a localized string.
        return "SIM";
    }

    @Override
    public String getName() {
        return "4::" + getSelection();
    }

    @Override
    public int getDropDownStyle() {
        return R.style.Alviza_Board_Spinner_DropDown_Normal;
    }

    @Override
    public String getShortLabel() {
        return ContactsPlusBaseApplication.getInstance().getString(R$string.filter_sim);
    }

    /**
     * Bound in order to the two placeholders in the selection of querySimContacts, so its length
     * must stay two unless that selection changes too.
     */
    public static final String[] SIM_ACCOUNT_TYPES = new String[] { "vnd.sec.contact.sim", "com.oppo.contacts.sim" };

    /**
     * Any exception from the resolver leaves the cursor null, so callers must handle a null
     * result.
     */
    private static Cursor querySimContacts(ContentResolver resolver) {
        Cursor c = null;
        try {
            c = resolver.query(RawContacts.CONTENT_URI,
                new String[] { RawContacts.CONTACT_ID, RawContacts.DISPLAY_NAME_PRIMARY,
                    RawContacts.TIMES_CONTACTED, RawContacts.STARRED,
                    RawContacts.LAST_TIME_CONTACTED },
                    RawContacts.ACCOUNT_TYPE +" = ? OR " + RawContacts.ACCOUNT_TYPE + " = ?",
                    SIM_ACCOUNT_TYPES,
                    null);
        } catch (Exception e) {
            // a failed query is treated as having no SIM contacts
        }

        return c;
    }

    /**
     * True only when the query returns at least one row. Any cursor is closed before returning,
     * and the elapsed milliseconds are sent to Analytics as a Loading timing.
     */
    public static boolean hasSimContacts() {
        long startTime = System.currentTimeMillis();
        Cursor c = querySimContacts(ContactsPlusBaseApplication.getInstance().getContentResolver());
        boolean found = false;
        if (c != null) {
            found = c.moveToFirst();
        }

        if (c != null) {
            c.close();
        }

        long endTime = System.currentTimeMillis();

        Analytics.trackTiming("Loading", endTime - startTime, "SIMFilter");

        return found;
    }

    @Override
    public Cursor query(ContentResolver contentResolver) {
        return querySimContacts(contentResolver);
    }

    @Override
    public String getWhereClause() {
        return null;
    }
}
