package com.alviza.android.model;

import com.alviza.android.board.GridContact;
import com.alviza.android.utils.LangUtils;

public class ContactComparator$NameSortComparator extends ContactComparator
{
	@Override
	public int compare(Object o1, Object o2)
	{
		return compareByName((GridContact) o1, (GridContact) o2);
	}

	public int compareByName(GridContact subject1, GridContact subject2)
	{
		// For Chinese search, sort keys are compared instead of display names. The shared collator
		// is used in both cases.
		if (chinese)
		{
			return LangUtils.collator.compare(subject1.getDefaultSortKey(), subject2.getDefaultSortKey());
		} else
		{
			return LangUtils.collator.compare(subject1.getDisplayName(), subject2.getDisplayName());
		}
	}
};
