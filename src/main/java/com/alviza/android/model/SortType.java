/*
 * Pairs each user-selectable sort mode with a label and a comparator. The frequent and recent
 * modes each build their own chain that falls back to name order for ties, and DEFAULT is the
 * frequent mode.
 */
package com.alviza.android.model;

public enum SortType
{
	ALPHABETICALLY("alphabetically", ContactComparator.nameSort), FREQUENTLY_USED("frequent", new ContactComparator.MultiMatchComparator(ContactComparator.timesSort, ContactComparator.nameSort)), RECENTLY_USED("recent", new ContactComparator.MultiMatchComparator(ContactComparator.lastContactedSort, ContactComparator.nameSort));
	public static final SortType DEFAULT = FREQUENTLY_USED;
	private String label;
	private ContactComparator comparator;

	private SortType(String label, ContactComparator comparator)
	{
		this.label = label;
		this.comparator = comparator;
	}
}
