package com.alviza.android.model;

import com.alviza.android.ContactsPlusBaseSettings;

import java.util.Comparator;

/**
 * Base for all contact orderings. Each subclass casts both arguments to GridContact, so sorting
 * any other type throws ClassCastException.
 */
public abstract class ContactComparator implements Comparator
{
	public static final ContactComparator timesSort = new ContactComparator$TimesSortComparator();
	public static final ContactComparator nameSort = new ContactComparator$NameSortComparator();
	public static final ContactComparator starredSort = new ContactComparator$StarredSortComparator();
	public static final ContactComparator lastContactedSort = new ContactComparator$LastContactedSortComparator();

	public static final ContactComparator multiMatch = new ContactComparator$MultiMatchComparator(timesSort, nameSort);

	/**
	 * Read once when the class loads, so a later change of search language has no effect until the
	 * process restarts.
	 */
	final static boolean chinese = "Chinese".equals(ContactsPlusBaseSettings.getSearchLang());

}
