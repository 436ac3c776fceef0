/*
 * Provides the filters that are not tied to an account, group or id list: all contacts, visible
 * groups, frequent, starred and ungrouped. Each one is a static anonymous subclass built at class
 * load with a localized label, so the application instance must already exist when this class is
 * first touched. The subclasses differ in their where clauses, and two of them also differ in the
 * URI parameters they add.
 */
package com.alviza.android.board.filters;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Directory;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.lib.R$string;
import com.alviza.android.widget.R;
import com.alviza.android.model.IContactsFilterSelector.BaseContactsFilterSelector;

public class GlobalFilter extends BaseContactsFilterSelector {
    private String label;

    @Override
    public int getFilterType() {
        return 1;
    }

    public GlobalFilter(String label) {
        this.label = label;
    }

    @Override
    public String getSelection() {
        return label;
    }

    @Override
    public String getName() {
        // The name embeds the localized label, so it changes with the device language.
        return "1::" + getSelection();
    }

    @Override
    public int getDropDownStyle() {
        return R.style.Alviza_Board_Spinner_DropDown_Normal;
    }

    @Override
    public String getShortLabel() {
        return getSelection();
    }

    public static GlobalFilter ALL_CONTACTS = new GlobalFilter(ContactsPlusBaseApplication.getInstance().getString(R$string.filter_all)) {
        @Override
        public String getWhereClause() {
            return null;
        }
    };

    /**
     * Uses the same clause as UNGROUPED but adds no directory parameter.
     */
    public static GlobalFilter VISIBLE_GROUPS = new GlobalFilter(ContactsPlusBaseApplication.getInstance().getString(R$string.visible_groups_filter)) {
        @Override
        public String getWhereClause() {
            return Contacts.IN_VISIBLE_GROUP + "=1";
        }

        @Override
        public void appendParameters(Uri.Builder parametersUri) {
            // adds no parameters
        }
    };

    public static GlobalFilter FREQUENT = new GlobalFilter(ContactsPlusBaseApplication.getInstance().getString(R$string.filter_freq)) {
        @Override
        public String getWhereClause() {
            // Keeps contacts that were contacted at least once and are also in a visible group.
            return Contacts.TIMES_CONTACTED + ">0 AND " + Contacts.IN_VISIBLE_GROUP + "=1";
        }
    };

    public static GlobalFilter STARRED = new GlobalFilter(ContactsPlusBaseApplication.getInstance().getString(R$string.filter_starred)) {
        @Override
        public String getWhereClause() {
            return Contacts.STARRED + "=1";
        }
    };

    public static GlobalFilter UNGROUPED = new GlobalFilter(ContactsPlusBaseApplication.getInstance().getString(R$string.display_ungrouped)) {

        @Override
        public String getWhereClause() {
            return Contacts.IN_VISIBLE_GROUP + "=1";
        }

        @SuppressLint("InlinedApi")
        @Override
        public void appendParameters(Uri.Builder parametersUri) {
            // On API 14 and above this asks for the local invisible directory; on older versions
            // only the visible-group clause applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                parametersUri.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(Directory.LOCAL_INVISIBLE));
            }
        }
    };

    /**
     * Lists four of the five filters; UNGROUPED is left out.
     */
    public static GlobalFilter[] DEFAULT_FILTERS = new GlobalFilter[] {
                    ALL_CONTACTS,
                    VISIBLE_GROUPS,
                    FREQUENT,
                    STARRED};

    public static GlobalFilter[] FIRST_FILTER = new GlobalFilter[] {
            ALL_CONTACTS
    };

    @Override
    public Cursor query(ContentResolver contentResolver) {
        return null;
    }

    @Override
    public String getWhereClause() {
        return null;
    }
}
