package com.alviza.android.model;

import com.alviza.android.board.GridContact;

public class ContactComparator$MultiMatchComparator extends ContactComparator
{
	private ContactComparator[] comparators;

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareInOrder((GridContact) o1, (GridContact) o2);
	}

	/**
	 * The array is kept as passed, and its order sets priority.
	 */
	public ContactComparator$MultiMatchComparator(ContactComparator... comparators)
	{
		this.comparators = comparators;
	}

	/**
	 * Returns the first non-zero result in constructor order. With no comparators, or a tie on
	 * every one, it returns 0.
	 */
	public int compareInOrder(GridContact c1, GridContact c2)
	{
		int retVal = 0;
		for (ContactComparator comparator : comparators)
		{
			retVal = comparator.compare(c1, c2);
			if (retVal != 0)
			{
				break;
			}
		}
		return retVal;
	}
};
