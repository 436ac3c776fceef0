package com.alviza.android.model;

import com.alviza.android.board.GridContact;

public class ContactComparator$LastContactedSortComparator extends ContactComparator
{
	@Override
	public int compare(Object o1, Object o2)
	{
		return compareByLastContacted((GridContact) o1, (GridContact) o2);
	}

	public int compareByLastContacted(final GridContact subject1, final GridContact subject2)
	{
		// Most recent first: a larger lastTimeContacted sorts earlier, and equal times return 0 so
		// a following comparator can break the tie.
		return subject2.lastTimeContacted > subject1.lastTimeContacted ? 1 : (subject2.lastTimeContacted == subject1.lastTimeContacted ? 0 : -1);
	}
};
