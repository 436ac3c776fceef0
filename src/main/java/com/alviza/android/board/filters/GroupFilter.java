/*
 * Filters contacts by membership in one contact group and labels the filter with the group name
 * and member count. Instances are cached in a static map by group id. The query method reads
 * matching contact ids straight from the Data table.
 */
package com.alviza.android.board.filters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;

import com.alviza.android.widget.R;
import com.alviza.android.model.IContactsFilterSelector.BaseContactsFilterSelector;
import com.alviza.android.utils.LogUtils;

import java.util.HashMap;

public class GroupFilter extends BaseContactsFilterSelector {
    private String groupName;
    private long groupId;
    private int memberCount;
    private static HashMap groupCache = new HashMap();

    private GroupFilter(long groupId, String groupName, int memberCount) {
        this.groupName = groupName;
        this.groupId = groupId;
        this.memberCount = memberCount;
    }

    public static GroupFilter getInstance(long groupId, String groupName, int memberCount) {
        // The first instance made for an id is kept; a later call with a new name or count for
        // that id still returns the old values.
        GroupFilter filter = (GroupFilter) groupCache.get(groupId);
        if (filter == null) {
            filter = new GroupFilter(groupId, groupName, memberCount);
            groupCache.put(groupId, filter);
        }
        return filter;
    }

    @Override
    public int getFilterType() {
        return 3;
    }

    @Override
    public String getSelection() {
        // E.g. name "Friends" with count 5 gives "Friends (5)"; a count of zero or below gives
        // just "Friends".
        return memberCount > 0 ? groupName + " (" + memberCount + ")" : groupName;
    }

    public String getGroupIdString() {
        return String.valueOf(groupId);
    }

    @Override
    public String getName() {
        // E.g. "3::7::Friends::5" for group 7; unlike getShortLabel, this includes the id and the
        // count.
        return "3::" + getGroupIdString() + "::" + groupName + "::" + memberCount;
    }

    @Override
    public int getDropDownStyle() {
        return R.style.Alviza_Board_Spinner_DropDown_Group;
    }

    @Override
    public String getShortLabel() {
        return groupName;
    }

    @Override
    public Cursor query(ContentResolver contentResolver) {
        LogUtils.verbose("Querying for group filter: " + getSelection() + " mGroupId is " + groupId);
        String groupMembershipMimetype = GroupMembership.CONTENT_ITEM_TYPE;

        // Selects group-membership data rows whose group row id equals this group and returns one
        // contact id per row in ascending order.
        return contentResolver.query(
                Data.CONTENT_URI,
                new String[] {Data.CONTACT_ID },
                Data.MIMETYPE +"=? AND " +  GroupMembership.GROUP_ROW_ID + "=?",
                new String[] { groupMembershipMimetype, getGroupIdString() },
                Data.CONTACT_ID + " ASC");
    }

    @Override
    public String getWhereClause() {
        return null;
    }
}
