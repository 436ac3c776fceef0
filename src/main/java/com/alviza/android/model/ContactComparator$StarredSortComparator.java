package com.alviza.android.model;

import com.alviza.android.board.GridContact;

public class ContactComparator$StarredSortComparator extends ContactComparator
{
	@Override
	public int compare(Object o1, Object o2)
	{
		return compareByStarred((GridContact) o1, (GridContact) o2);
	}

	public int compareByStarred(GridContact c1, GridContact c2)
	{
		// Contacts with visible set sort first. The result is only ever -1, 0 or 1.
		return (c2.visible ? 1 : 0) - (c1.visible ? 1 : 0);
	}
};
