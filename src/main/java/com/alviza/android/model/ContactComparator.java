/*
 * Orders GridContact objects for contact lists by times contacted, name, starred flag or last
 * contact time, with each ordering kept as a shared static instance. MultiMatchComparator chains
 * several comparators so that each later one only breaks ties left by the earlier ones. Name
 * ordering uses a shared collator and switches between the contact's default sort key and its
 * display name, depending on the search language read once when the class loads.
 */
package com.alviza.android.model;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.GridContact;
import com.alviza.android.utils.LangUtils;

import java.util.Comparator;

public abstract class ContactComparator implements Comparator
{
	public static final ContactComparator timesSort = new TimesSortComparator();
	public static final ContactComparator nameSort = new NameSortComparator();
	public static final ContactComparator starredSort = new StarredSortComparator();
	public static final ContactComparator lastContactedSort = new LastContactedSortComparator();

	/**
	 * Most-contacted first, with ties broken alphabetically by name.
	 */
	public static final ContactComparator multiMatch = new MultiMatchComparator(timesSort, nameSort);

	/**
	 * Read once during class initialisation, so a later change of search language has no effect on
	 * name ordering while this class stays loaded.
	 */
	final static boolean chinese = "Chinese".equals(ContactsPlusBaseSettings.getSearchLang());

	public static class TimesSortComparator extends ContactComparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareByTimes((GridContact) o1, (GridContact) o2);
		}

		public int compareByTimes(final GridContact subject1, final GridContact subject2)
		{
			// Descending order: if subject1 has 12 and subject2 has 5, the result is 5 - 12 = -7,
			// so subject1 sorts first.
			return subject2.timesContacted - subject1.timesContacted;
		}
	}

	public static class NameSortComparator extends ContactComparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareByName((GridContact) o1, (GridContact) o2);
		}

		public int compareByName(GridContact subject1, GridContact subject2)
		{
			if (chinese)
			{
				// In Chinese mode the stored sort key is compared instead of the display name.
				return LangUtils.collator.compare(subject1.getDefaultSortKey(), subject2.getDefaultSortKey());
			} else
			{
				return LangUtils.collator.compare(subject1.getDisplayName(), subject2.getDisplayName());
			}
		}
	}

	public static class StarredSortComparator extends ContactComparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareByStarred((GridContact) o1, (GridContact) o2);
		}

		public int compareByStarred(GridContact c1, GridContact c2)
		{
			// Starred contacts sort first. The result is only ever -1, 0 or 1.
			return (c2.starred ? 1 : 0) - (c1.starred ? 1 : 0);
		}
	}

	public static class LastContactedSortComparator extends ContactComparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareByLastContacted((GridContact) o1, (GridContact) o2);
		}

		public int compareByLastContacted(final GridContact subject1, final GridContact subject2)
		{
			// Most recent first, using comparisons rather than subtraction so the result is only
			// ever -1, 0 or 1. For example, 2000 against 1000 gives 1, so subject2 comes first.
			return subject2.lastTimeContacted > subject1.lastTimeContacted ? 1 : (subject2.lastTimeContacted == subject1.lastTimeContacted ? 0 : -1);
		}
	}

	public static class MultiMatchComparator extends ContactComparator
	{
		private ContactComparator[] comparators;

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareInOrder((GridContact) o1, (GridContact) o2);
		}

		public MultiMatchComparator(ContactComparator... comparators)
		{
			this.comparators = comparators;
		}

		/**
		 * Returns the first non-zero result in array order, or 0 when every comparator ties or the
		 * array is empty.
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
	}
}
