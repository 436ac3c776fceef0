/*
 * Filters to an explicit list of contact ids held by a single shared instance. setSelectedIds
 * swaps the list and clears the cached clause, and getWhereClause builds an IN clause from the new
 * list on its next call.
 */
package com.alviza.android.board.filters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.alviza.android.model.IContactsFilterSelector.BaseContactsFilterSelector;

import java.util.Iterator;
import java.util.List;

public class UserDefinedFilter extends BaseContactsFilterSelector {
    private static UserDefinedFilter instance;

    private List selectedIds;

    private String selection = null;

    @Override
    public int getFilterType() {
        return 5;
    }

    @Override
    public String getSelection() {
        return "~~~USER DEFINED~~~";
    }

    @Override
    public String getName() {
        return "5::";
    }

    @Override
    public int getDropDownStyle() {
        return 0;
    }

    @Override
    public String getShortLabel() {
        return getSelection();
    }

    private UserDefinedFilter() {

    }

    public static UserDefinedFilter getInstance() {
        if (instance == null) {
            instance = new UserDefinedFilter();
        }

        return instance;
    }

    /**
     * The list is kept by reference; changes made to it after the clause is built are not seen
     * until this method is called again.
     */
    public void setSelectedIds(List l) {
        this.selectedIds = l;
        this.selection = null;
    }

    @Override
    public Cursor query(ContentResolver contentResolver) {
        return null;
    }

    @Override
    public String getWhereClause() {
        // Ids [3, 8] give "_id IN (3, 8)"; a null or empty list gives "_id IN ()". Each element
        // must be a Long, or the cast fails.
        if (selection == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(BaseColumns._ID).append(" IN (");
            if (selectedIds != null && selectedIds.size() > 0) {
                String separator = "";
                for (Iterator iterator = selectedIds.iterator(); iterator.hasNext();) {
                    Long id = (Long) iterator.next();
                    sb.append(separator).append(id);
                    separator = ", ";
                }
            }
            sb.append(")");

            selection = sb.toString();
        }

        return selection;
    }

}
