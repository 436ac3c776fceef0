package com.alviza.android.model;

import com.alviza.android.board.GridContact;

public class ContactComparator$TimesSortComparator extends ContactComparator
{
	@Override
	public int compare(Object o1, Object o2)
	{
		return compareByTimes((GridContact) o1, (GridContact) o2);
	}

	public int compareByTimes(final GridContact subject1, final GridContact subject2)
	{
		// Higher timesContacted sorts first. For example, 7 versus 3 gives 3 - 7 = -4, which puts
		// subject1 ahead.
		return subject2.timesContacted - subject1.timesContacted;
	}
};
